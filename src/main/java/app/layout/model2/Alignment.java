/*
 * Three horizontal alignments, each with an integer offset whose sign gives direction: LEFT -1,
 * CENTER 0, RIGHT 1.
 */
package app.layout.model2;

public enum Alignment {
    CENTER(0),
    LEFT(-1),
    RIGHT(1);

    private final int offset;

    private Alignment(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return this.offset;
    }

    public boolean isCenter() {
        return this == CENTER;
    }

    public boolean isLeft() {
        return this == LEFT;
    }
}
