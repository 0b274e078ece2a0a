package app.layout.model2;

import app.event.listener.RouteEventListener;
import app.collect.immutable.ImmutableList;
import app.signal.BoundedQueue;
import app.station.Accessory;

/**
 * Route builder layout element
 */
public interface RouteStore extends RouteSlot<RouteLink, RouteEventListener>, RouteCollection<RouteLink>, Viewable<RouteLink> {
    /**
     * Create route
     *
     * @param name name displayed on button
     * @param mnemo mnemonics to assign
     * @param immediate immediate start flag
     * @return route
     */
    RouteLink createRoute(String name, String mnemo, boolean immediate);

    ImmutableList<BoundedQueue<RouteLink>> getQueues();

    /**
     * The owner interface's index of wagons by address (null when it has none).
     */
    BoundedQueue<RouteLink> forOwner(Accessory owner);

    boolean add(RouteLink wagon);

    /**
     * Tells the listeners that the wagon was added (callers that create one and set it up
     * before announcing it).
     */
    void notifyAdded(RouteLink wagon);
}
