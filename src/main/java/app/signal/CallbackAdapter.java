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
        SectionCollector.access$100(turnouts, feedbacks, listeners, (GroupNode) elem);
        return null;
    }
}
