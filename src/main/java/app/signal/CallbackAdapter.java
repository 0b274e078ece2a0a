/*
 * Resolver that gathers matching GroupNodes into the shared listeners collection as a side effect
 * and returns null for every node it is given.
 */
package app.signal;

import app.layout.model2.TrackSection;
import app.layout.model2.TrackSide;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.Resolver;
import c.a.n.e.table.TrackNode;

import java.util.Collection;

public final class CallbackAdapter implements Resolver {
    public final TrackSection turnouts;
    public final TrackSide feedbacks;
    public final Collection listeners;
    public CallbackAdapter(TrackSection turnouts, TrackSide feedbacks, Collection listeners) {
        this.turnouts = turnouts;
        this.feedbacks = feedbacks;
        this.listeners = listeners;
    }
    @Override
    public final TrackNode resolve(TrackNode elem) {
        GroupNode group = (GroupNode) elem;
        // Collected only when the group's element is this exact turnouts instance, its choice is
        // not forbidden and its side covers feedbacks.
        if (group.getElement() == turnouts && !group.getChoice().isForbidden() && group.getSide().covers(feedbacks)) {
            listeners.add(group);
        }
        return null;
    }
}
