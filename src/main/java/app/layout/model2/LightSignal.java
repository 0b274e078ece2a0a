/*
 * Light signal accessory. It keeps three decoder properties: light type, connected state and light
 * colour. The constructor seeds them, and typed getters and setters read and write them. Its node
 * type is LightState, and it derives switch addresses and per-position nodes from the connected
 * state.
 */
package app.layout.model2;

import app.signal.AbstractAccessory;

public class LightSignal extends AbstractAccessory implements Signal {
    /**
     * The light type comes from the caller; the connected state starts as DEFAULT_COLOR and the
     * colour as YELLOW.
     */
    public LightSignal(String name, String description, ObjectType type, LightType indicator) {
        super(name, description, type, AccessoryOutputType.DEFAULT);
        this.storeValue(DecoderProperty.LIGHT_TYPE, indicator);
        this.storeValue(DecoderProperty.CONNECTED_STATE, DEFAULT_COLOR);
        this.storeValue(DecoderProperty.LIGHT_COLOR, LightColor.YELLOW);
    }

    @Override
    public final DeviceType getType() {
        return DeviceType.LIGHT;
    }

    @Override
    public final LightColor getMode() {
        // getMode and setMode work on LIGHT_COLOR, while getColor and setColor work on
        // CONNECTED_STATE.
        return this.getValue2(DecoderProperty.LIGHT_COLOR, LightColor.class);
    }

    @Override
    public final void setColor(AccessoryState3 state) {
        this.putValue(DecoderProperty.CONNECTED_STATE, state);
    }

    @Override
    public final Class<? extends ObjectType> getNodeType() {
        return LightState.class;
    }

    @Override
    public final LightState getNodeAt(int value) {
        return LightState.forValue(value);
    }

    @Override
    public final LightType getIndicator() {
        return this.getStyle();
    }

    @Override
    public final LightState getHead() {
        // The cast relies on the inherited head being a LightState.
        return (LightState)super.getHead();
    }

    @Override
    public final LightState getTail() {
        return (LightState)super.getTail();
    }

    @Override
    public final AccessoryState3 getColor() {
        return this.getValue2(DecoderProperty.CONNECTED_STATE, AccessoryState3.class);
    }

    @Override
    public final void setMode(LightColor mode) {
        this.putValue(DecoderProperty.LIGHT_COLOR, mode);
    }

    @Override
    public final LightType getStyle() {
        return this.getValue2(DecoderProperty.LIGHT_TYPE, LightType.class);
    }

    @Override
    public final Address getStateFor(ObjectType type) {
        Address address = this.getSwitchState();
        // Gives null when there is no switch state or it is the opposite one. Otherwise the result
        // uses the head's number with the connected state, inverted when the type's value is 0:
        // with state S, value 0 gives S.opposite() and value 1 gives S.
        return address != null && !address.isOpposite() ? Address.of(address.getHead().getNumber(), type.getValue() == 0 ? this.getColor().opposite() : this.getColor()) : null;
    }

    @Override
    public final ObjectType createNode(int number, AccessoryState3 state, boolean flag) {
        // Only the signal's own position number yields a light node: ON when the given state
        // equals the connected state, OFF otherwise. Any other number yields AccessoryState6.NO.
        return this.getPosition().getNumber() == number ? (state == this.getColor() ? LightState.ON : LightState.OFF) : AccessoryState6.NO;
    }
}
