package app.layout.model2;

/**
 * The states of a level crossing: OPEN to road traffic or CLOSED for trains; NONE for no state and ALL for any.
 */
public enum CrossingState implements ObjectType {
    NONE(0),
    OPEN(1),
    CLOSED(2),
    ALL(-2);

    private final int value;

    CrossingState(int value) {
        this.value = value;
    }

    /**
     * Unknown values give NONE.
     */
    public static CrossingState fromValue(int value) {
        for (CrossingState s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        return NONE;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    @Override
    public DeviceType getCategory() {
        return DeviceType.CROSSING;
    }

    @Override
    public boolean isActive() {
        return this != NONE;
    }

    @Override
    public boolean matches(ObjectType q) {
        return ObjectEquality.isSame(this, q);
    }

    public boolean isClosed() {
        return this == CLOSED;
    }

    /**
     * A closed crossing warns road traffic.
     */
    public boolean isWarning() {
        return this == CLOSED;
    }

    /**
     * A closed crossing is held for the trains passing it.
     */
    public boolean isOccupied() {
        return this == CLOSED;
    }

    public boolean isReserved() {
        return this == CLOSED;
    }

    /**
     * OPEN or CLOSED.
     */
    public boolean isValid() {
        return this == OPEN || this == CLOSED;
    }
}
