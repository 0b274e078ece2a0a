/*
 * Names a side of a track, PREV (-1), NONE (0), NEXT (1) or BOTH (2), with translated labels, and
 * offers tests and an opposite over those codes.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum TrackSide implements ValueLookup<TrackSide> {

    NONE(0, Messages.translate("unknown")), PREV(-1, Messages.translate("group.side.previous")),
    NEXT(1, Messages.translate("group.side.next")), BOTH(2, Messages.translate("group.side.both"));

    public static TrackSide ofValue(int value) {
        // Any negative value maps to PREV, and any other value except 1 and 2 maps to NONE.
        // Example: -5 gives PREV and 3 gives NONE.
        if (value < 0)
            return PREV;
        else if (value == 1)
            return NEXT;
        else if (value == 2)
            return BOTH;
        return NONE;
    }

    private final int    value;
    private final String label;

    private TrackSide(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public boolean isNext() {
        return this == NEXT;
    }

    public boolean isOpposite(TrackSide other) {
        // Compares the codes with one sign flipped, so NONE counts as opposite to itself and BOTH
        // is opposite to no side.
        return value == -other.value;
    }

    public boolean isPrev() {
        return this == PREV;
    }

    public boolean isDirectional() {
        return this == PREV || this == NEXT;
    }

    public boolean covers(TrackSide other) {
        // BOTH covers every side, including NONE.
        return this == BOTH || this == other;
    }

    @Override
    public TrackSide fromValue(int value) {
        // Ignores the receiver and delegates to ofValue.
        return ofValue(value);
    }

    @Override
    public int getValue() {
        return value;
    }

    public TrackSide opposite() {
        // Negating the code swaps PREV and NEXT and leaves NONE as NONE. BOTH is kept as it is,
        // because its negation, -2, would map to PREV.
        return this != BOTH ? ofValue(-this.value) : this;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isBoth() {
        return this == BOTH;
    }

    public boolean isSet() {
        return this != NONE;
    }
}
