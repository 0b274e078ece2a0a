/*
 * Three-way travel direction held as a sign: +1 forward, -1 backward and 0 none, each with a
 * translated label that toString returns.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum Direction implements ValueLookup<Direction> {
    NONE(0, Messages.translate("direction.none")),
    FORWARD(1, Messages.translate("direction.forward")),
    BACKWARD(-1, Messages.translate("direction.backward"));

    /**
     * Only the sign counts, so 5 maps to FORWARD and -3 to BACKWARD; fromValue depends on this
     * same mapping.
     */
    public static Direction fromSign(int direction) {
        return direction > 0 ? FORWARD : (direction < 0 ? BACKWARD : NONE);
    }

    public boolean isMoving() {
        return this!=NONE;
    }

    @Override
    public Direction fromValue(int id) {
        return fromSign(id);
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Negating the value swaps FORWARD and BACKWARD, while NONE stays NONE because -0 is 0.
     */
    public Direction reverse() {
        return fromSign(-value);
    }

    @Override
    public String toString() {
        return label;
    }

    private final String label;
    private final int value;

    Direction(int value, String label) {
        this.value = value;
        this.label = label;
    }

    public boolean isBackward() {
        return this==BACKWARD;
    }

    public boolean isForward() {
        return this==FORWARD;
    }
}
