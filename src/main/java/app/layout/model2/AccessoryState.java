/*
 * Enumerates accessory and relay states. Each state pairs a numeric code with a translated label,
 * and toString returns that label. fromValue turns a code back into a constant. The predicate
 * methods let callers test a state without comparing constants themselves, and every constant
 * reports the RELAY category.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum AccessoryState implements ObjectType {

    NONE(0, Messages.translate("accessory.state.none")),
    GREEN(1, Messages.translate("accessory.state.green")),
    RED(2, Messages.translate("accessory.state.red")),
    INACTIVE(4, Messages.translate("relay.state.inactive")),
    /**
     * ACTIVE is declared after INACTIVE, so ordinal order differs from code order: INACTIVE has
     * ordinal 3 and code 4, ACTIVE has ordinal 4 and code 3.
     */
    ACTIVE(3, Messages.translate("relay.state.active")),
    /**
     * ALL carries code -2, which fromValue never returns, so an ALL state cannot be rebuilt from
     * its code.
     */
    ALL(-2, Messages.translate("accessory.state.all"));

    /**
     * Binary value of the state.
     */
    private final int value;

    /**
     * Label for this mode.
     */
    private final String label;

    private AccessoryState(int order, String key) {
        this.value = order;
        this.label = key;
    }

    /**
     * Maps codes 1 to 4 to their constants. Any other code, including 0, -2 and out-of-range
     * values, yields NONE.
     */
    public static AccessoryState fromValue(int v) {
        return switch (v) {
            case 1 ->
                GREEN;
            case 2 ->
                RED;
            case 3 ->
                ACTIVE;
            case 4 ->
                INACTIVE;
            default ->
                NONE;
        };
    }

    public boolean isInactive() {
        return this == INACTIVE;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    /**
     * True for both relay states, ACTIVE and INACTIVE.
     */
    public boolean isEngaged() {
        return this == ACTIVE || this == INACTIVE;
    }

    public boolean isRed() {
        return this == RED;
    }

    @Override
    public DeviceType getCategory() {
        return DeviceType.RELAY;
    }

    public boolean isActive3() {
        return this == ACTIVE;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * True for every constant except NONE, so ALL also counts as active.
     */
    @Override
    public boolean isActive() {
        return this != NONE;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isAll() {
        return this == ALL;
    }

    public boolean isGreen() {
        return this == GREEN;
    }

    @Override
    public boolean matches(ObjectType object2) {
        return ObjectEquality.isSame(this, object2);
    }
}
