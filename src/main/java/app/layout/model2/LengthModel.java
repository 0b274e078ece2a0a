/*
 * Gives a length for each ObjectType state, with a default for states not listed. The shared EMPTY
 * stands for a zero default with no states, and both factories return it in that case.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

public final class LengthModel {

    public static final LengthModel         EMPTY         = new LengthModel(0, ImmutableList.empty());

    private final float                     defaultLength;
    private final ImmutableList<StateLength> states;

    private LengthModel(float defaultLength, ImmutableList<StateLength> states) {
        this.defaultLength = defaultLength;
        this.states = states;
    }

    public static final LengthModel ofLength(float length) {
        if (length == 0)
            return EMPTY;
        return new LengthModel(length, ImmutableList.empty());
    }

    public static final LengthModel of(float defaultSpeed, ImmutableList<StateLength> states) {
        if (defaultSpeed == 0 && states.isEmpty()) {
            return EMPTY;
        }
        return new LengthModel(defaultSpeed, states);
    }

    public float getDefaultLength() {
        return defaultLength;
    }

    /**
     * Scans in list order and returns the first entry whose state equals the argument, so of two
     * duplicate entries the earlier one wins; unlisted states get the default.
     */
    public float lengthFor(ObjectType state) {
        for (StateLength stateSpeed : states) {
            if (stateSpeed.getState().equals(state)) {
                return stateSpeed.getLength();
            }
        }
        return defaultLength;
    }

    public ImmutableList<StateLength> getStates() {
        return states;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || LengthModel.class != obj.getClass()) {
            return false;
        }
        LengthModel other = (LengthModel) obj;
        if (defaultLength != other.defaultLength) {
            return false;
        }
        if (!states.contentEquals(other.states)) {
            return false;
        }
        return true;
    }

    public boolean hasStates() {
        // This is an identity check against EMPTY, so it is true for any other model, including
        // one such as ofLength(5) that has a default length and no states.
        return this != EMPTY;
    }

    @Override
    public int hashCode() {
        // Combines the float's bit pattern with the list hash.
        return Float.floatToIntBits(defaultLength) ^ states.hashCode();
    }

    @Override
    public String toString() {
        return "Length default=" + defaultLength + ", states=" + states;
    }
}
