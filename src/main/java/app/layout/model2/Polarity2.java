/*
 * Three polarity values, with checks for ANTI and NOT; NORMAL has no check.
 */
package app.layout.model2;

public enum Polarity2 {
    NOT,
    NORMAL,
    ANTI;

    public boolean isAnti() {
        return Polarity2.ANTI.equals(this);
    }

    public boolean isNot() {
        return Polarity2.NOT.equals(this);
    }
}
