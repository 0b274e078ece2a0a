/*
 * Enumerates data-bit widths from 5 to 8, and resolves integers to them with D8 as the default.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * The number of data bits that can accompany a single byte.
 */
public enum DataBits implements ValueLookup<DataBits> {

    D5(5),
    D6(6),
    D7(7),
    D8(8);

    /**
     * DEFAULT is not final, so forValue falls back to whatever it holds at call time, D8
     * initially.
     */
    public static DataBits DEFAULT = D8;

    private static final EnumValueMap<DataBits> lookup = EnumValueMap.of(values());

    public static DataBits forValue(final int value) {
        return lookup.getOr(value, DEFAULT);
    }

    private final int value;

    private final String label;

    /**
     * The label follows the value, so D7 prints "7 bits".
     */
    private DataBits(final int value) {
        this.value = value;
        this.label = value + " bits";
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Falls back to the receiver, not to DEFAULT.
     */
    @Override
    public DataBits fromValue(int value) {
        return lookup.getOr(value, this);
    }

    @Override
    public String toString() {
        return label;
    }
}
