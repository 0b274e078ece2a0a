/*
 * Enumerates lock states with codes 0 to 4 and offers predicates over them; fromValue looks codes
 * up in a shared map.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum LockState implements ValueLookup<LockState> {

    UNKNOWN(0), ROUTE(1), CONTROL(2), RELEASING(3), SHUNT(4);

    private static final EnumValueMap<LockState> VALUE_LOOKUP = EnumValueMap.of(values());

    private final int value;

    private LockState(int value) {
        this.value = value;
    }

    public boolean isShunt() {
        return this == SHUNT;
    }

    @Override
    public LockState fromValue(int value) {
        // An unknown code yields the receiver, so the constant it is called on acts as the
        // default.
        return VALUE_LOOKUP.getOr(value, this);
    }

    @Override
    public int getValue() {
        return value;
    }

    public boolean isControl() {
        return this == CONTROL;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    /**
     * Whether a lock of any kind is held: any state but UNKNOWN (isKnown).
     */
    public boolean isActive() {
        return isKnown();
    }

    public boolean isReleasing() {
        return this == RELEASING;
    }

    public boolean isRouteOrShunt() {
        // True for ROUTE and SHUNT; false for CONTROL, RELEASING and UNKNOWN.
        return this == ROUTE || this == SHUNT;
    }
}
