/*
 * Keyed set of TimeWindow entries, keyed by their TrackPiece2 item. withValue advances every
 * window by v and drops any window whose advance returns null, and empty results of of and
 * withValue come back as the shared EMPTY.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.signal.KeyedSet;

public final class TrackSignalSet extends KeyedSet<TrackPiece2, TimeWindow, TrackSignalSet> {

    public static final TrackSignalSet EMPTY = new TrackSignalSet(ImmutableList.empty());

    private TrackSignalSet(ImmutableList<TimeWindow> activeList) {
        super(activeList, TimeWindow::getItem);
    }

    public static TrackSignalSet of(ImmutableList<TimeWindow> activeList) {
        if(activeList.isEmpty()) return EMPTY;
        return new TrackSignalSet(activeList);
    }

    public TrackSignalSet withValue(long v) {
        int size = items.size();
        // An empty set or a zero step changes nothing, so this set is returned as it is.
        if (size == 0 || v == 0) {
            return this;
        }
        else if (size == 1) {
            TimeWindow active = items.getLast();
            TimeWindow update = active.advance(v);

            if (update == active) return this;
            if (update == null) return EMPTY;

            return new TrackSignalSet(ImmutableList.ofSingle(update));
        }
        // Windows whose advance returns null are left out of the new list.
        ImmutableList<TimeWindow> activeList = ImmutableList.mapCollectionNonNull(items, item -> item.advance(v));
        return activeList.isEmpty() ? EMPTY : new TrackSignalSet(activeList);
    }

    @Override
    protected TrackSignalSet empty() {
        return EMPTY;
    }

    @Override
    protected TrackSignalSet withItems(ImmutableList<TimeWindow> items) {
        return new TrackSignalSet(items);
    }
}
