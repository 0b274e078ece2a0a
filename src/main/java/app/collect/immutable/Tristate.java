/*
 * A three-valued flag in which UNKNOWN is kept apart from FALSE and TRUE. isTrue is false for both
 * FALSE and UNKNOWN.
 */
package app.collect.immutable;

public enum Tristate {
    UNKNOWN,
    FALSE,
    TRUE;

    public static Tristate fromBoolean(boolean val) {
        return val ? TRUE : FALSE;
    }

    public boolean isKnown() {
        return this != Tristate.UNKNOWN;
    }

    public boolean isTrue() {
        return this == Tristate.TRUE;
    }
}
