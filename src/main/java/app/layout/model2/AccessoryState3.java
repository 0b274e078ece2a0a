/*
 * Models the state of a two-output accessory: none, green, red or both, with codes 0 to 3 and
 * translated labels. fromValue14 and fromValue decode codes, and the predicates and opposite()
 * give callers the views they need.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum AccessoryState3 implements ObjectType, ValueLookup<AccessoryState3> {

    NONE(0, Messages.translate("accessory.state.none")),
    GREEN(1, Messages.translate("accessory.state.green")),
    RED(2, Messages.translate("accessory.state.red")),
    BOTH(3, Messages.translate("accessory.state.both"));

    private final int value;
    private final String label;

    AccessoryState3(int value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Only 1, 2 and 3 map to a lit state; 0, negative and larger codes all become NONE. For
     * example, 7 yields NONE.
     */
    public static AccessoryState3 fromValue14(int value) {
        switch (value) {
            case 1:
                return AccessoryState3.GREEN;
            case 2:
                return AccessoryState3.RED;
            case 3:
                return AccessoryState3.BOTH;
            default:
                return AccessoryState3.NONE;
        }
    }

    public boolean isGreen() {
        return this == GREEN;
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    public boolean isRed() {
        return this == RED;
    }

    /**
     * BOTH is active but not lit; only a single output counts here.
     */
    public boolean isLit() {
        return this == RED || this == GREEN;
    }

    @Override
    public AccessoryState3 fromValue(int value) {
        return fromValue14(value);
    }

    @Override
    public DeviceType getCategory() {
        // Every state reports the same UNKNOWN category.
        return DeviceType.UNKNOWN;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public boolean isActive() {
        // True for GREEN, RED and BOTH.
        return this != NONE;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     * Swaps red and green, and leaves NONE and BOTH as they are, so applying it twice returns the
     * starting state for all four.
     */
    public AccessoryState3 opposite() {
        if (this == RED) {
            return GREEN;
        } else if (this == GREEN) {
            return RED;
        }
        return this;
    }

    public boolean isBoth() {
        return this == BOTH;
    }

    /** A set output bit: the red (second) output. */
    public boolean isSet() {
        return isRed();
    }

    /** The red output, the form a CalneVan accessory sends as operation 0. */
    public boolean isBus() {
        return isRed();
    }

    /** The green output, the form a CalneVan accessory sends as operation 1. */
    public boolean isDcc() {
        return isGreen();
    }

    @Override
    public boolean matches(ObjectType other) {
        return ObjectEquality.isSame(this, other);
    }
}
