/*
 * Resolves a track node by casting it to a group node and passing it, with the stored session and
 * deque, to RouteUtils2.applyToGroup.
 */
package app.layout.model2;

import app.collect.immutable.ListDeque;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

/**
 * A path resolver for handling the events.
 */
public final class EventHandler implements Resolver {
    public final Locomotive4 session;
    public final ListDeque timer;

    public EventHandler(Locomotive4 session, ListDeque timer) {
        this.session = session;
        this.timer = timer;
    }

    @Override
    public final TrackNode resolve(TrackNode node) {
        RouteUtils2.applyToGroup(this.session, this.timer, (GroupNode) node);
        // Always yields null, so the caller gets no replacement node; a node that is not a
        // GroupNode fails the cast.
        return null;
    }
}
