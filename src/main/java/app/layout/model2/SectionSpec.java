package app.layout.model2;

/**
 * The positions of a turnout: straight or branching (to a side, far to a side), the straight and
 * branching routes of a double slip (named by the track ends they join), HOLD for a position kept
 * as it is, ALL for any position and NONE for no position.
 */
public enum SectionSpec implements ObjectType {
    NONE(0),
    STRAIGHT(1),
    BRANCH(2),
    BRANCH_LEFT(3),
    BRANCH_RIGHT(4),
    BRANCH_FAR_LEFT(5),
    BRANCH_FAR_RIGHT(6),
    STRAIGHT_AC(7),
    STRAIGHT_BD(8),
    BRANCH_AD(9),
    BRANCH_BC(10),
    HOLD(11),
    ALL(-2);

    private final int value;

    SectionSpec(int value) {
        this.value = value;
    }

    /**
     * Unknown values give NONE.
     */
    public static SectionSpec fromValue(int value) {
        for (SectionSpec s : values()) {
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

    /**
     * A straight position: the turnout is engaged on its main route.
     */
    public boolean isEngaged() {
        return this == STRAIGHT || this == STRAIGHT_AC || this == STRAIGHT_BD;
    }

    public boolean isBranch() {
        switch (this) {
            case BRANCH:
            case BRANCH_LEFT:
            case BRANCH_RIGHT:
            case BRANCH_FAR_LEFT:
            case BRANCH_FAR_RIGHT:
            case BRANCH_AD:
            case BRANCH_BC:
                return true;
            default:
                return false;
        }
    }

    /**
     * A branching position: the main route is not in use.
     */
    public boolean isInactive() {
        return isBranch();
    }

    /**
     * A real position, neither NONE, HOLD nor ALL.
     */
    public boolean isKnown() {
        return isEngaged() || isBranch();
    }

    public boolean isSet() {
        return this != NONE;
    }

    public boolean isEmpty() {
        return this == NONE;
    }

    /**
     * A branching position restricts the speed.
     */
    public SpeedRestriction getSpeedRestriction() {
        return isBranch() ? SpeedRestriction.RESTRICTED : SpeedRestriction.UNRESTRICTED;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    @Override
    public DeviceType getCategory() {
        return DeviceType.TURNOUT;
    }

    @Override
    public boolean isActive() {
        return this != NONE;
    }

    @Override
    public boolean matches(ObjectType q) {
        return ObjectEquality.isSame(this, q);
    }
}
