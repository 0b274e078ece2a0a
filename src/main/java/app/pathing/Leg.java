/*
 * Wraps a route item as a leg whose flow rules are fixed once, at creation, from the item's
 * options, filter, order and flags; other accessors read through to the item, and the switchable
 * and final tests are what RouteSlicer uses to cut a route into slices.
 */
package app.pathing;

import app.layout.model2.RouteItem;
import app.layout.model2.RouteLockType;
import app.layout.model2.WaitingChance;

public final class Leg {
    /**
     * the route item this leg follows
     */
    private final RouteItem trip;
    /**
     * flow rules for this leg
     */
    private final FlowInfo rules;

    private Leg(RouteItem rt, FlowInfo fi) {
        trip = rt;
        rules = fi;
    }

    public static Leg of(RouteItem rt) {
        WaitingChance limits = rt.getOptions();
        // roll() is called only here, so the leg keeps the value of that single call; the third
        // argument is always false.
        FlowInfo info = FlowInfo.ofAll(limits.roll(), limits.getPosition(), false, rt.getItemFilter(), rt.getOrder(), rt.getFlags());
        return new Leg(rt, info);
    }

    public PathSet getStops() {
        return trip.getElements();
    }

    public FlowInfo getRules() {
        return rules;
    }

    public RouteItem getTrip() {
        return trip;
    }

    public RouteMarker getSegment() {
        return trip.getSettings();
    }

    /**
     * test whether the given lock type is allowed by the rules
     */
    public boolean allows(RouteLockType rt) {
        return rules.hasFilter(rt);
    }

    public boolean isSwitchable() {
        // A leg closes a slice when its rules wait or its segment is a finish.
        return rules.isWaiting() || getSegment().isFinish();
    }

    public boolean isFinal() {
        // Judged by the segment's start flag.
        return getSegment().isStart();
    }

    @Override
    public String toString() {
        return "Route: " + getStops() + ", " + rules;
    }

}
