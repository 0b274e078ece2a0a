package app.layout.model2;

import app.collect.immutable.Messages;

/**
 * An enumeration for representing the decoupler states.
 */
public enum DecouplerState implements ObjectType {
    /**
     * The codes are not ordinal: INACTIVE is 4, ACTIVE is 3 and ALL is -2.
     */
    NONE(0, Messages.translate("accessory.state.none")),
    INACTIVE(4, Messages.translate("decoupler.state.inactive")),
    ACTIVE(3, Messages.translate("decoupler.state.active")),
    ALL(-2, Messages.translate("accessory.state.all"));
    private final int value;
    private final String label;

    /**
     * Only 3 and 4 are mapped. Every other code, including 0 and ALL's -2, yields NONE, so ALL
     * does not survive a getValue/fromValue round trip.
     */
    public static DecouplerState fromValue(int i) {
        switch (i) {
            case 4:
                return INACTIVE;
            case 3:
                return ACTIVE;
        }
        return NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isHidden() {
        // NONE is the only hidden state.
        return this == NONE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceType getCategory() {
        return DeviceType.DECOUPLER;
    }

    /**
     * This is true only for ACTIVE. Unlike isActive, it is false for INACTIVE and ALL.
     */
    public boolean isActive6() {
        return this == ACTIVE;
    }

    /**
     * Returns the integer value of this state.
     *
     * @return The state value
     */
    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public boolean isActive() {
        // This is true for every state except NONE, including INACTIVE and ALL.
        return this != NONE;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public boolean isAll() {
        return this == ALL;
    }

    /**
     * Returns whether the given object matches this instance.
     *
     * @param q The object instance
     * @return <code>true</code> if the objects are equal in value,
     * <code>false</code> otherwise
     */
    @Override
    public boolean matches(ObjectType q) {
        return ObjectEquality.isSame(this, q);
    }

    DecouplerState(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
