/*
 * Cuts a list of legs into slices, each running from a given leg up to and including the next
 * switchable leg after it, or to the list's end.
 */
package app.pathing;

import app.collect.immutable.ImmutableList;
import app.layout.model2.RouteItem;

public class RouteSlicer {
    public static ImmutableList<Leg> precedingSlice(ImmutableList<Leg> legs, Leg leg) {
        RouteItem item = leg.getTrip();
        // Matched by identity of the route item; the first such leg counts.
        int idx = legs.indexWhere(r -> r.getTrip() == item);
        if (idx > 0) {
            // Searches back from the previous leg for the nearest final leg, falling back to the
            // first leg.
            int stop = legs.lastIndexWhereFrom(idx - 1, Leg::isFinal);
            Leg start = stop < 0 ? legs.getFirst() : legs.get(stop);
            return followingSlice(legs, start);
        }
        return ImmutableList.empty();
    }

    public static ImmutableList<Leg> followingSlice(ImmutableList<Leg> legs, Leg leg) {
        int sz = legs.size();
        RouteItem item = leg.getTrip();
        int idx = legs.indexWhere(r -> r.getTrip() == item);
        // An unknown or last leg starts no slice; e.g. 5 legs, index 1, switchable leg at 3 gives
        // legs 1 to 3.
        if (idx >= 0 && idx + 1 != sz) {
            int nextIdx = legs.indexWhereFrom(idx + 1, Leg::isSwitchable);
            return legs.subList(idx, nextIdx >= 0 ? nextIdx + 1 : sz);
        }
        return ImmutableList.empty();
    }
}
