/*
 * Decoder function modes with codes 0 to 3; each label is translated from a key built from the
 * constant name, e.g. function.state.pulse.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum FunctionState implements ValueLookup<FunctionState> {
    OFF(0), ON(1), PULSE(2), TOGGLE(3);

    private static final FunctionState[] VALUES = values();

    private final int    value;

    private final String label;

    private FunctionState(int locValue) {
        this.value = locValue;
        this.label = Messages.translate("function.state." + name().toLowerCase());
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public FunctionState fromValue(int locValue) {
        // Linear scan of the cached values; an unknown code, e.g. 9, returns the receiver itself
        // rather than a fixed default.
        for (FunctionState c : VALUES) {
            if (c.value == locValue) {
                return c;
            }
        }

        return this;
    }

    public boolean isPulse() {
        return this == PULSE;
    }

    @Override
    public String toString() {
        return label;
    }

}
