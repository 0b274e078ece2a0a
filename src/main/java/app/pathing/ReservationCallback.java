package app.pathing;

import app.collect.immutable.ListDeque;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

/**
 * Passes each visited node to the planner together with the search route.
 */
public final class ReservationCallback implements Resolver {
    public final TripPlanner reservationManager;
    public final ListDeque route;

    /**
     * Constructor.
     * @param reservationManager the planner
     * @param route the search route
     */
    public ReservationCallback(TripPlanner reservationManager, ListDeque route) {
        this.reservationManager = reservationManager;
        this.route = route;
    }

    @Override
    public final TrackNode resolve(TrackNode tn) {
        // Every visited node must be a GroupNode, otherwise the cast throws ClassCastException.
        reservationManager.collectCandidate(route, (GroupNode)tn);
        // null is returned for every node.
        return null;
    }
}
