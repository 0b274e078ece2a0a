package app.layout.model2;

import app.collect.immutable.EnumValueMap;

/**
 * The kinds of block: open track (FREE), station, siding, shunting area, turnout area and the tables; NONE for no kind.
 */
public enum Capability implements ValueEnum<Capability> {
    NONE(0),
    FREE(1),
    STATION(2),
    SIDING(3),
    SHUNT(4),
    TURNOUT(5),
    TURNTABLE(6),
    TRANSFER_TABLE(7),
    SHIFT_TABLE(8);

    private static final EnumValueMap<Capability> LOOKUP = EnumValueMap.of(values());

    private final int value;

    Capability(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Unknown values give NONE.
     */
    @Override
    public Capability fromValue(int value) {
        return LOOKUP.getOr(value, NONE);
    }

    /**
     * A block that trains pass through rather than stop in: open track and turnouts.
     */
    public boolean isShared() {
        return this == NONE || this == FREE || this == TURNOUT;
    }

    /**
     * A block that holds one train while it stops there.
     */
    public boolean isExclusive() {
        return !isShared();
    }

    /**
     * A block where a train stops by itself at the wait zone: station and siding.
     */
    public boolean isAutomatic() {
        return this == STATION || this == SIDING;
    }

    /**
     * A block that a stopping train holds, so automatic signals of a neighbour stay at stop:
     * every exclusive kind.
     */
    public boolean isBlocking() {
        return isExclusive();
    }

    /**
     * A block where a train may change direction (station, siding, shunting area, the tables),
     * so its signals are set on both sides once a train is in.
     */
    public boolean isAllowed() {
        return isExclusive();
    }

    /**
     * A block a train passes without stopping (open track, turnout area), so a route must
     * reserve more blocks beyond it before the train starts.
     */
    public boolean needsExtraReservation() {
        return isShared();
    }

    /**
     * A block run at restricted speed.
     */
    public boolean isRestricted() {
        return this == SHUNT || this == SIDING;
    }

    public boolean isUnrestricted() {
        return this == NONE || this == FREE;
    }

    /**
     * A table sets the direction of its tracks itself.
     */
    public boolean isOverridden() {
        return isTable();
    }

    public boolean isTable() {
        return this == TURNTABLE || this == TRANSFER_TABLE || this == SHIFT_TABLE;
    }

    /**
     * A turntable turns a train round.
     */
    public boolean isReversible() {
        return this == TURNTABLE;
    }

    public boolean isTurntable() {
        return this == TURNTABLE;
    }

    /**
     * A siding is entered and left at the same end.
     */
    public boolean isDirectional() {
        return this == SIDING;
    }

    /**
     * A station has platform sides.
     */
    public boolean hasSides() {
        return this == STATION;
    }

    public boolean isEnabled() {
        return this != NONE;
    }
}
