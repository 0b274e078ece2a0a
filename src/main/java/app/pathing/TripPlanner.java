package app.pathing;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteUtils3;
import app.layout.model2.TrackLocation;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackSide;
import app.layout.model2.WaitingChance;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.NodeRef;
import c.a.n.e.table.TrackNode;
import app.signal.Lane;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * router that returns candidate locations from a given start point in weighted random order
 */
public final class TripPlanner extends RouteResolver {
    public TripPlanner(RouteController2 r) {
        super(r);
        initCandidates();
    }

    public GroupNode collectFrom(ListDeque<TrackLocation> locations, GroupNode group) {
        collectCandidate(locations, group);
        return null;
    }

    /**
     * The location faces away from the group's side; absent or disabled devices and duplicates are
     * skipped. Always returns null.
     */
    GroupNode collectCandidate(ListDeque<TrackLocation> locations, GroupNode group) {
        RailDevice device = (RailDevice) group.getElement();
        if (device != null && device.isLocked()) {
            TrackSide side = group.getSide().opposite();
            if (canPass(device, side)) {
                TrackLocation location = new TrackLocation(device, side);
                if (!locations.contains(location)) {
                    locations.add(location);
                }
            }
        }
        return null;
    }

    /**
     * reorder items using weighted random selection
     *
     * @param locations list of items to reorder
     * @return reordered list
     */
    public static final ImmutableList<TrackLocation> shuffleByWeight(ListDeque<TrackLocation> locations) {
        // Each location weighs its node weight. With two or more entries the deque is changed: sorted
        // in place, or emptied as entries are drawn.
        int size = locations.size();
        if (size <= 1) {
            return ImmutableList.copyOfIndexed(locations);
        }
        int w = 0;
        for (TrackLocation location : locations) {
            w += location.getNode().getWeight();
        }
        // A total equal to the count, as when every weight is 1, gives a plain shuffle instead of
        // the weighted draw.
        if (w == size) {
            locations.shuffleElements();
            return ImmutableList.copyOfIndexed(locations);
        }
        ArrayBuilder<TrackLocation> builder = ArrayBuilder.createWithCapacity(size);
        Random rnd = ThreadLocalRandom.current();
        while (builder.size() < size) {
            // nextInt needs a positive total. Each draw removes the entry whose running sum
            // exceeds it (the first entry once no weight remains) and takes its weight off the
            // total, so later draws cover only what remains.
            int pick = w > 0 ? rnd.nextInt(w) : 0;
            int count = locations.size();
            int runningSum = 0;
            for (int i = 0; i < count; i++) {
                int weight = locations.get(i).getNode().getWeight();
                runningSum += weight;
                if (runningSum > pick || w == 0) {
                    builder.add(locations.remove(i));
                    w -= weight;
                    break;
                }
            }
        }
        return builder.build();
    }

    @Override
    public WaitingChance waitingFor(RailDevice device) {
        return device.getLayout();
    }

    @Override
    public void update(RailDevice device) {
        initCandidates();
    }

    @Override
    protected final ImmutableList<TrackLocation> candidatesFor(TrackLocation location) {
        NodeRef gate = location.getSegment();
        // An invalid gate yields no candidates.
        if (!gate.isValid()) {
            return ImmutableList.empty();
        }
        TrackNode node = gate.getNode();
        ListDeque<TrackLocation> locations = ListDeque.empty();
        node.findFirst(new ReservationCallback(this, locations));
        return shuffleByWeight(locations);
    }

    @Override
    protected final Lane buildLane(TrackLocation from, ImmutableList<TrackLocation> targets) {
        // Returns the first target in the given order whose lane is non-empty, differs from the
        // start and is free for the track piece; otherwise the first non-empty allowed lane.
        if (isClear() || targets.isEmpty()) {
            return Lane.EMPTY;
        }
        TrackPiece2 piece = getContext();
        Lane fallback = Lane.EMPTY;
        for (TrackLocation target : targets) {
            if (canEnter(target)) {
                Lane lane = Lane.create(from, target);
                if (lane.isEmpty()) {
                    continue;
                }
                if (from.isSameAs(target) || !RouteUtils3.isFreeFor(target.getNode(), piece)) {
                    if (fallback.isEmpty()) {
                        fallback = lane;
                    }
                } else {
                    return lane;
                }
            }
        }
        return fallback;
    }
}
