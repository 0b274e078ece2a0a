package app.layout.model2;

/**
 * How a block is travelled relative to another: in the NORMAL direction, the opposite (ANTI) one,
 * or NOT at all.
 */
public enum TravelState {
    NORMAL,
    ANTI,
    NOT;

    public boolean isNormal() {
        return this == NORMAL;
    }

    public boolean isNot() {
        return this == NOT;
    }
}
