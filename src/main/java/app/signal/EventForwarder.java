package app.signal;

import app.collect.immutable.ListDeque;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

/**
 * Resolver implementation that forwards group node values to the provided queue.
 */
public final class EventForwarder implements Resolver {
    /**
     * Queue to insert the value into.
     */
    public final ListDeque queue;

    public EventForwarder(ListDeque queue) {
        this.queue = queue;
    }

    @Override
    public final TrackNode resolve(TrackNode value) {
        RouteRedirector.collectWaitingCar(this.queue, (GroupNode) value);
        return null;
    }
}
