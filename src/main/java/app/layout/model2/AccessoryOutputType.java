/*
 * Enumerates the kinds of output an accessory can drive. Each constant carries a stored numeric
 * code, a display label, an optional GroupMode, a capacity, an invert flag and a bit count.
 * fromValue maps a stored code back to a constant through a lookup built once from values(), and
 * toString yields the label. The predicate methods classify a constant either by identity or from
 * its fields: whether a driver is present, where its code sits relative to DTC, and its capacity.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;
import app.model.GroupMode;

public enum AccessoryOutputType implements ValueLookup<AccessoryOutputType> {

    DEFAULT(0, Messages.translate("accessory.output.device.default"), GroupMode.NO_GROUPS, 2, true, 1),
    ASPECT(1, "DCC aspect", GroupMode.NO_GROUPS, 256, false, 5),
    PM32(10, "PM32", GroupMode.NO_GROUPS, 2, true, 1),
    DECODER63(11, "Decoder63", GroupMode.GROUP_64, 2, true, 1),
    OM32_PULSE(12, "OM32 Pulse", GroupMode.GROUP_32, 0, true, 1),
    OM32(13, "OM32", GroupMode.GROUP_32, 0, false, 4),
    OC32(14, "OC32 aspect", GroupMode.GROUP_32, 32, false, 5),
    OC32X(15, "OC32X aspect", null, 32, false, 5),
    RMH(17, "RM-H Parallel", GroupMode.NO_GROUPS_ALT, 0, false, 4),
    DTC(18, "DTC", GroupMode.NO_GROUPS_ALT, 0, false, 1),

    CALNEVAN_ACCESSORY(20, "Accessory (Bus)", null, 32, false, 5),
    CALNEVAN_LC_MACRO(21, "Macro", null, 0, false, 8),
    CALNEVAN_LC_OUTPUT(22, "Output", null, 0, false, 8),

    DMX512(30, "Channel value", GroupMode.NO_GROUPS, 256, false, 8),
    SC_ACCESSORY(40, "SC accessory", null, 32, false, 10),
    MX8(50, "MX8", GroupMode.GROUP_16, 2, false, 1);

    /**
     * Built once when the enum loads, from every constant keyed by its code; fromValue reads it.
     */
    private static final EnumValueMap<AccessoryOutputType> LOOKUP = EnumValueMap.of(AccessoryOutputType.values());

    private final int value;
    private final String label;
    private final GroupMode driver;
    private final int capacity;
    private final boolean inverted;
    private final int bits;

    AccessoryOutputType(int value, String label, GroupMode driver, int capacity, boolean inverted, int bits) {
        this.value = value;
        this.label = label;
        this.driver = driver;
        this.capacity = capacity;
        this.inverted = inverted;
        this.bits = bits;
    }

    public boolean isDefaultType() {
        return this == DEFAULT;
    }

    public boolean isBusDevice() {
        // Needs a GroupMode and a code below DTC's 18. So DEFAULT through OC32 and RMH (17)
        // qualify, while OC32X fails on its null driver, and DTC, DMX512 and MX8 fail on their
        // codes.
        return (driver != null) && (value < DTC.value);
    }

    public boolean isDefaultOutput() {
        return this == DEFAULT;
    }

    /**
     * No output module of its own: the interface's plain two-way output (DEFAULT, or PM32, the
     * outputs a Dinamo drives itself), switched by the interface's ordinary accessory command.
     */
    public boolean isNone() {
        return this == DEFAULT || this == PM32;
    }

    public boolean isMx8() {
        return this == MX8;
    }

    public boolean isAspectType() {
        // ASPECT is not counted here even though it has an aspect-sized capacity of 256; only the
        // four OM32/OC32 variants are.
        return (this == AccessoryOutputType.OC32) ||
                (this == AccessoryOutputType.OC32X) ||
                (this == AccessoryOutputType.OM32) ||
                (this == AccessoryOutputType.OM32_PULSE);
    }

    public boolean hasInvert() {
        return inverted;
    }

    @Override
    public int getValue() {
        return value;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getBits() {
        return bits;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public AccessoryOutputType fromValue(int value) {
        // Instance method, so any constant can serve as the receiver. An unknown code such as 99
        // falls back to DEFAULT instead of null.
        return LOOKUP.getOr(value, AccessoryOutputType.DEFAULT);
    }

    public boolean hasDriver() {
        return driver != null;
    }

    public boolean hasWideAddress() {
        // True only when capacity is exactly 2, which among the constants means DEFAULT, PM32,
        // DECODER63 and MX8.
        return capacity == 2;
    }
}
