/*
 * Flow-control modes as bit values: 1 and 2 for RTS/CTS in and out, 4 and 8 for Xon/Xoff in and
 * out, with RTSCTS (3) and XONXOFF (12) as the combined settings. The uses* predicates compare
 * constants by identity, not by bits.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum FlowControl implements ValueLookup<FlowControl> {

    NONE(0, "No flow control"),
    RTSCTS_IN(1, "RTS/CTS in"),
    RTSCTS_OUT(2, "RTS/CTS out"),
    RTSCTS(3, "RTS/CTS"),
    XONXOFF_IN(4, "Xon/Xoff in"),
    XONXOFF_OUT(8, "Xon/Xoff out"),
    XONXOFF(4 | 8, "Xon/Xoff");

    public static final FlowControl DEFAULT = NONE;

    private static final EnumValueMap<FlowControl> lookup = EnumValueMap.of(values());

    private final int value;

    private final String label;

    private FlowControl(final int value, final String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Only the seven listed values resolve; 5 (RTS/CTS in plus Xon/Xoff in) has no constant and
     * returns the receiver.
     */
    @Override
    public FlowControl fromValue(int value) {
        return lookup.getOr(value, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Each predicate treats the combined constant as using both directions, so RTSCTS answers true
     * to usesRtsCtsIn and usesRtsCtsOut alike.
     */
    public boolean usesRtsCts() {
        return this == RTSCTS || this == RTSCTS_IN || this == RTSCTS_OUT;
    }

    public boolean usesRtsCtsIn() {
        return this == RTSCTS || this == RTSCTS_IN;
    }

    public boolean usesRtsCtsOut() {
        return this == RTSCTS || this == RTSCTS_OUT;
    }

    public boolean usesXonOutput() {
        return this == XONXOFF || this == XONXOFF_OUT;
    }

    public boolean usesXonIn() {
        return this == XONXOFF || this == XONXOFF_IN;
    }

    public boolean usesXonXoff() {
        return this == XONXOFF || this == XONXOFF_IN || this == XONXOFF_OUT;
    }

    @Override
    public String toString() {
        return label;
    }
}
