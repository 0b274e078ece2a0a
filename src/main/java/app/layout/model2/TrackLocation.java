package app.layout.model2;

/**
 * A place on the road network: a lane and the side of it (NEXT or PREV end) that is meant.
 * Immutable; equal for the same lane and side.
 */
public final class TrackLocation {

    private final RailDevice node;

    private final TrackSide side;

    public TrackLocation(RailDevice node, TrackSide side) {
        this.node = node;
        this.side = side;
    }

    /**
     * A null lane yields null instead of a location.
     */
    public static TrackLocation of(RailDevice node, TrackSide side) {
        return node == null ? null : new TrackLocation(node, side);
    }

    public RailDevice getNode() {
        return node;
    }

    public TrackSide getPosition3() {
        return side;
    }

    /**
     * The link of the lane at this side.
     */
    public LaneSideInfo getSegment() {
        return RouteUtils3.getLink(node, side);
    }

    public boolean matches(RailDevice node, TrackSide side) {
        return this.node == node && this.side == side;
    }

    public boolean isAt(RailDevice node, TrackSide side) {
        return matches(node, side);
    }

    public boolean isSameAs(TrackLocation other) {
        return other != null && node == other.node && side == other.side;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TrackLocation && isSameAs((TrackLocation) other);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(node) * 31 + side.hashCode();
    }

    @Override
    public String toString() {
        return node.getName() + "/" + side;
    }
}
