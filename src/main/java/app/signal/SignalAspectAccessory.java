package app.signal;

import app.layout.model2.AccessoryState2;
import app.layout.model2.Device;
import app.layout.model2.DeviceKinds;
import app.layout.model2.DeviceType;
import app.layout.model2.ItemMarker;
import app.layout.model2.ObjectType;
import app.layout.model2.Indicator;

/**
 * A signal accessory showing aspects.
 */
public final class SignalAspectAccessory extends FeedbackItem implements ItemMarker {

    /**
     * Creates a signal aspect accessory.
     *
     * @param name the item name
     * @param vendor the display label
     * @param script the aspect state
     */
    public SignalAspectAccessory(String name, String vendor, AccessoryState2 script) {
        // The device kind is always ALL, the same value getDevice returns.
        super(name, vendor, script, DeviceKinds.ALL.getKind());
    }

    @Override
    public DeviceType getType() {
        return DeviceType.ASPECT;
    }

    /** Returns {@link DeviceKinds#ALL}. */
    @Override
    public Device getDevice() {
        return DeviceKinds.ALL;
    }

    @Override
    public Indicator getIndicator() {
        // The indicator is the device itself, so always ALL.
        return this.getDevice();
    }

    @Override
    public Class<? extends ObjectType> getNodeType() {
        return AccessoryState2.class;
    }

    @Override
    public AccessoryState2 getNodeAt(int value) {
        // Raw values map through AccessoryState2.fromValue, matching the class getElementClass
        // reports.
        return AccessoryState2.fromValue(value);
    }

}
