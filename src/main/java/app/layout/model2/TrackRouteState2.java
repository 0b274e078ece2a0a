/*
 * Reference to a train controller and a start time, held by the base ref, plus a track route
 * state. Its action type is TRACK_ROUTE_STATE and its path kind TRACK_ROUTE. equals and hashCode
 * both combine the base ref with the route state, which must be non-null because both dereference
 * it.
 */
package app.layout.model2;

public final class TrackRouteState2 extends ObjectRef<TrainController> {
    private final TrackRouteState routeNode;

    public TrackRouteState2(TrainController trainController, TrackRouteState routeNode, int startTime) {
        super(trainController, startTime);
        this.routeNode = routeNode;
    }

    @Override
    public ActionType createState() {
        return ActionType.TRACK_ROUTE_STATE;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else {
            if (o != null) {
                Class<?> otherClass = o.getClass();
                if (TrackRouteState2.class == otherClass) {
                    // Exact class match is required, then sameState does the comparison.
                    result = this.sameState((TrackRouteState2)o);
                    return result;
                }
            }

            result = false;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        // Extends the base hash with the route state's hash, matching the two parts equals
        // compares.
        return super.hashCode() * 31 + this.routeNode.hashCode();
    }

    public final boolean sameState(TrackRouteState2 other) {
        // Both the base reference and the route state must match.
        return this.isSameRef(other) && this.routeNode.equals(other.routeNode);
    }

    public TrackRouteState getRouteNode() {
        return this.routeNode;
    }

    /**
     * The target is a track route.
     */
    @Override
    public VehicleKind getPath() {
        return VehicleKind.TRACK_ROUTE;
    }
}
