/*
 * Parity modes with integer codes 0 to 4 and display labels, convertible from a code through the
 * shared lookup.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * The parity mechanism used during data-transmission.
 *
 */
public enum Parity implements ValueLookup<Parity> {

    NONE(0, "None"),
    ODD(1, "Odd"),
    EVEN(2, "Even"),
    MARK(3, "Mark"),
    SPACE(4, "Space");

    public static final Parity DEFAULT = NONE;

    private static final EnumValueMap<Parity> lookup = EnumValueMap.of(values());

    private final int value;

    private final String label;

    private Parity(final int value, final String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * An unknown code returns the receiver and DEFAULT is not consulted, so
     * Parity.ODD.fromValue(9) gives ODD.
     */
    @Override
    public Parity fromValue(int value) {
        return lookup.getOr(value, this);
    }

    @Override
    public String toString() {
        return label;
    }
}
