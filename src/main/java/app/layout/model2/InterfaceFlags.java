/*
 * Interface options as bit values with translated descriptions; fromValue turns a stored number
 * back into a constant through a value map built once from values().
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum InterfaceFlags implements ValueEnum<InterfaceFlags> {
    STOP_ON_DISCONNECT(0x0, Messages.translate("interface.disconnect.stop")),
    INIT_VEHICLES(0x8, Messages.translate("interface.vehicles.init")),
    INIT_ACCESSORIES(0x10, Messages.translate("interface.accessories.init"));

    private static final EnumValueMap<InterfaceFlags> lookup = EnumValueMap.of(values());
    private final int bits;
    private final String description;

    @Override
    public int getValue() {
        return bits;
    }

    @Override
    public InterfaceFlags fromValue(int value) {
        // A value with no matching constant falls back to STOP_ON_DISCONNECT, the entry whose own
        // value is 0x0.
        return lookup.getOr(value, STOP_ON_DISCONNECT);
    }

    InterfaceFlags(int bits, String description) {
        this.bits = bits;
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
