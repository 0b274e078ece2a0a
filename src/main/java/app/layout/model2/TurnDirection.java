/*
 * Lists four turn directions. Each has a value equal to its ordinal and a translated label.
 * `fromValue` falls back to the constant it is called on, not to a fixed constant:
 * LEFT.fromValue(9) gives LEFT, and RIGHT.fromValue(0) gives NONE.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum TurnDirection implements ValueLookup<TurnDirection> {
    
    NONE,
    LEFT,
    RIGHT,
    DEPENDENT;

    private static final EnumValueMap<TurnDirection> LOOKUP = EnumValueMap.of(TurnDirection.values());
    
    private final int value;
    private final String label;
    
    private TurnDirection() {
        value = ordinal();
        // The message key is built from the lower-cased constant name, for example
        // "turn.direction.dependent".
        label = Messages.translate("turn.direction." + name().toLowerCase());
    }
    
    @Override
    public int getValue() {
        return value;
    }

    public boolean isDependent() {
        return this == DEPENDENT;
    }
    
    @Override
    public TurnDirection fromValue(int value) {
        return LOOKUP.getOr(value, this);
    }
    
    @Override
    public String toString() {
        return label;
    }
}
