/*
 * Holds one current reading and a short-circuit flag as an immutable value, where NaN marks a
 * missing reading. The factory and the with-methods return one of the two shared NaN instances for
 * a missing reading, and return this when nothing changes. Callers should therefore compare with
 * equals or isSameAs, not by identity.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;

public final class CurrentValue {

    public static CurrentValue NAN_ON = new CurrentValue(Float.NaN, true);

    public static CurrentValue NAN_OFF = new CurrentValue(Float.NaN, false);

    private final float current;

    private final boolean shortCircuit;

    private CurrentValue(float current, boolean shortCircuit) {
        this.current = current;
        this.shortCircuit = shortCircuit;
    }

    public static CurrentValue of(float current, boolean shortCircuit) {
        if(Float.isNaN(current)) {
            // A missing reading never gets a new object here and reuses the shared instance that
            // matches the flag.
            return (shortCircuit ? NAN_ON : NAN_OFF); 
        } else {
            return new CurrentValue(current, shortCircuit);
        }
    }

    public boolean isSameAs(CurrentValue that) {
        return shortCircuit == that.shortCircuit && Comparisons.equalFloats(current, that.current);
    }

    public float getCurrent() {
        return current;
    }

    public boolean hasValue() {
        return Float.isNaN(current) == false;
    }

    public boolean isShortCircuit() {
        return shortCircuit;
    }

    @Override public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null || CurrentValue.class != obj.getClass()) {
            return false;
        } else {
            return isSameAs((CurrentValue) obj);
        }
    }

    public CurrentValue withShortCircuit(boolean shortCircuit) {
        if(this.shortCircuit == shortCircuit) {
            return this;
        } else if(Float.isNaN(current)) {
            return (shortCircuit ? NAN_ON : NAN_OFF);
        } else {
            return new CurrentValue(current, shortCircuit);
        }
    }

    public CurrentValue withCurrent(float current) {
        // A NaN argument keeps the present flag and returns the shared instance, even when this
        // already holds NaN.
        if(Float.isNaN(current)) {
            return (shortCircuit ? NAN_ON : NAN_OFF);
        } else if(this.current == current) {
            return this;
        } else {
            return new CurrentValue(current, shortCircuit);
        }
    }

    /**
     * Only the current is hashed, so values that differ only in the flag collide but stay unequal.
     * floatToIntBits maps every NaN to one bit pattern, so NAN_ON and NAN_OFF hash alike.
     */
    @Override public int hashCode() {
        return Float.floatToIntBits(current);
    }

    @Override public String toString() {
        return ("Current=" + current + "A, short-circuit=" + shortCircuit);
    }

}
