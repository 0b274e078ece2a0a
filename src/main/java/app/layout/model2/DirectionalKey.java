/*
 * Pairs a Train with a TrackSide so the pair can serve as a key in hash-based lookups; equality
 * compares both fields by reference, not with equals.
 */
package app.layout.model2;

public final class DirectionalKey {
    private final Train tile;
    private final TrackSide side;

    /**
     * Neither argument is checked for null, yet hashCode and toString call methods on both, so
     * both must be set.
     */
    public DirectionalKey(Train tile, TrackSide side) {
        this.tile = tile;
        this.side = side;
    }

    public TrackSide getSide() {
        return side;
    }

    public Train getTile() {
        return tile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || DirectionalKey.class != o.getClass()) { return false; }

        DirectionalKey that = (DirectionalKey) o;

        return this.side == that.side && this.tile == that.tile;
    }

    @Override
    public int hashCode() {
        return tile.hashCode()^side.hashCode();
    }

    @Override
    public String toString() {
        return tile.getName() + " towards " + side.toString();
    }
}
