package app.signal;

import app.station.Accessory;
import app.layout.model2.Address;
import app.layout.model2.Address4;
import app.layout.model2.AccessoryState3;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.DecoderProperty;
import app.layout.model2.Indicator;
import app.layout.model2.DeviceType;
import app.layout.model2.ObjectType;
import app.layout.model2.TableType;

/**
 * Represents a single key of an accessory.
 */
public final class KeyAccessory extends AbstractAccessory {

    /**
     * Creates a new KEY accessory from its full configuration.
     *
     * @param element the controller
     * @param address the address
     * @param options the options
     * @param parent the parent interface
     */
    public KeyAccessory(RailEventListener element, Address4 address, AccessoryOutputType options, Accessory parent) {
        // Name is empty and the label fixed. The initial state is the address's direction,
        // and the address is stored wrapped as a single address.
        super("", "KeyAccessory", address.getDirection(), options);
        // address
        this.storeValue(DecoderProperty.ADDRESS, Address.single(address));
        // interface
        this.storeValue(DecoderProperty.INTERFACE, parent);
        // controller
        this.setController(element);
    }

    @Override
    public DeviceType getType() {
        return DeviceType.UNKNOWN;
    }

    @Override
    public final Indicator getIndicator() {
        return TableType.KEY;
    }

    @Override
    public Class<? extends ObjectType> getNodeType() {
        return AccessoryState3.class;
    }

    @Override
    public AccessoryState3 getNodeAt(int value) {
        return AccessoryState3.fromValue14(value);
    }

    /**
     * Returns the given state unchanged.
     */
    @Override
    public AccessoryState3 createNode(int address, AccessoryState3 expression, boolean inverted) {
        // The address and the inverted flag are ignored.
        return expression;
    }

    /**
     * Returns the address if its head is assigned and belongs to the
     * given object type, otherwise null.
     */
    @Override
    public Address getStateFor(ObjectType device) {
        Address a = this.getSwitchState();
        if (a == null) {
            return null;
        }
        Address4 z = a.getHead();
        // unassigned head or another object type
        if (z.isUnassigned() || z.getDirection() != device) {
            return null;
        }
        return a;
    }

    @Override
    public String toString() {
        return "Key accessory: " + this.getHead();
    }

}
