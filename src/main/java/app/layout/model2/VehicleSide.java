/*
 * Vehicle sides NONE, FRONT, REAR and BOTH with codes 0 to 3 and translated labels, plus simple
 * predicates. fromValue uses a shared lookup with the receiver as fallback. BOTH's code 3 equals
 * FRONT's 1 plus REAR's 2.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum VehicleSide implements ValueLookup<VehicleSide> {
    NONE(0),
    FRONT(1),
    REAR(2),
    BOTH(3);

    private final int value;
    private final String label;

    private static final EnumValueMap<VehicleSide> lookup = EnumValueMap.of(values());

    VehicleSide(int loc) {
        this.value = loc;
        this.label = Messages.translate("vehicle.side." + name().toLowerCase());
    }

    public boolean isRear() {
        return this == REAR;
    }

    /**
     * Excludes BOTH, so it is true only for exactly one side.
     */
    public boolean isFrontOrRear() {
        return this == FRONT || this == REAR;
    }

    @Override
    public VehicleSide fromValue(int loc) {
        return lookup.getOr(loc, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    public VehicleSide opposite() {
        // FRONT and REAR swap, while NONE and BOTH are their own opposites.
        return switch (this) {
            case FRONT -> REAR;
            case REAR -> FRONT;
            default -> this;
        };
    }

    public boolean isBoth() {
        return this == BOTH;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isFront() {
        return this == FRONT;
    }

    public boolean isPresent() {
        return this != NONE;
    }
}
