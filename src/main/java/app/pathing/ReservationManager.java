package app.pathing;

import c.a.n.e.table.TrackNode;

import app.event.listener.BaseEventHandler;
import app.event.listener.EmptyListener;
import app.event.listener.BlockObserver;
import app.event.listener.ItemChangeListener;
import app.event.listener.OptionListener;
import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.ListDeque;
import app.collect.immutable.MapFactory;
import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.BlockProperty;
import app.layout.model2.BlockReservation;
import app.layout.model2.BoosterState;
import app.layout.model2.ControlOption;
import app.layout.model2.LayoutEditor;
import app.layout.model2.LockState;
import app.layout.model2.Locomotive4;
import app.layout.model2.Priority;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteUtils2;
import app.layout.model2.Sensing;
import app.layout.model2.TrackConnection;
import app.layout.model2.TrackItemListener;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.layout.model2.TrainType;
import app.signal.LocoUtils;
import app.signal.RouteUtils;
import c.a.n.e.table.GroupNode;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reserves blocks and track routes for trains.
 * Trains whose reservation cannot be made yet are queued at their origin block.
 */
public final class ReservationManager extends ItemSetController {
    private static final Logger LOG = Logger.getLogger(ReservationManager.class.getName());

    /** Collects the blocks of route items. */
    private final ElementSet collector = new ElementSet();
    /** All queued trains by their origin block. */
    private final Map<Locomotive4, ListDeque<Train>> trainsByBlock;

    /**
     * Rechecks the queued trains of a block when that block changes.
     */
    private final BlockObserver entryListener = new BaseEventHandler() {
        @Override
        public void onStatusChanged(Locomotive4 blk, BoosterState prev) {
            checkBlock(blk);
        }

        @Override
        public void onRouteChanged(Locomotive4 blk, RollingStock u) {
            // Only changes to trains whose lock state is not known trigger a recheck.
            if (!u.getLockState().isKnown()) {
                checkBlock(blk);
            }
        }

        @Override
        public void propertyChanged(Locomotive4 blk, BlockProperty ul1, Object old) {
            if (ul1 == BlockProperty.ACTIVE) {
                checkBlock(blk);
            }
        }

        @Override
        public void released(Locomotive4 blk) {
            removeTrainsAt(blk);
        }

        @Override
        public void onFeedbackChanged(Locomotive4 blk, TrackSide side) {
            checkBlock(blk);
        }

        @Override
        public void onSideInfoChanged(Locomotive4 blk, TrainSequence seq) {
            checkBlock(blk);
        }
    };

    private final ItemChangeListener layoutListener = new EmptyListener() {
        @Override
        public void onMoved(LayoutEditor station) {
            // Queued trains are rechecked only while the station is not paused.
            if (!station.isPaused()) {
                checkWaitingTrains();
            }
        }
    };

    /**
     * Constructor.
     * @param station the owner
     */
    public ReservationManager(LayoutEditor station) {
        super(station);
        trainsByBlock = MapFactory.newHashMap();
        station.addItemChangeListener(layoutListener);
    }

    private void registerEntry(Train train, RouteBlock item) {
        Locomotive4 blk = item.getSensorState();
        addTrain(blk, train);
    }

    /**
     * The listener is removed before the trains stop listening to their route items. clearAll then
     * drops all queues.
     */
    private void closeTrains(Locomotive4 blk, ListDeque<Train> queue) {
        blk.removeListener(entryListener);
        queue.forEach(Train::close);
    }

    private void unregisterEntry(Train train, RouteBlock item) {
        Locomotive4 blk = item.getSensorState();
        removeTrain(blk, train);
    }

    /**
     * A block keeps entryListener exactly as long as it has a non-empty queue in trainsByBlock.
     * addTrain sets this up and this method undoes it.
     */
    private synchronized void removeTrain(Locomotive4 blk, Train key) {
        ListDeque<Train> trains = trainsByBlock.get(blk);
        if (trains != null) {
            // Remove listener from the block when no more trains are held at that block.
            if (trains.remove(key))
                if (trains.isEmpty()) {
                    trainsByBlock.remove(blk);
                    blk.removeListener(entryListener);
                    Logger log = LOG;
                    if (log.isLoggable(Level.FINE)) {
                        log.fine("No listener for block " + blk.getName());
                    }
                }
        }
    }

    private static boolean applyReservation(Locomotive4 blk, TrackSide side, TrackRoute path,
                                            RollingStock u, boolean previous) {
        return blk.updateSequence(previous
                ? new TrackItemListener() {
                    @Override
                    public TrainSequence apply(Locomotive4 blk, TrainSequence seq) {
                        return seq.enterPreviousWithLink(u, side, path);
                    }}
                : new TrackItemListener() {
                    @Override
                    public TrainSequence apply(Locomotive4 blk, TrainSequence seq) {
                        return seq.enterNextWithLink(u, side, path);
                    }});
    }

    private static boolean applyTrackReservation(Locomotive4 blk, TrackSide side, RollingStock u, boolean force) {
        // With force the backward entry is used, otherwise the forward entry.
        return force ? reserveBackward(blk, side, u) : reserveForward(blk, side, u);
    }

    private boolean tryReserveFromSignal(GroupNode axon, Locomotive4 source) {
        if (axon == null)
            return false;
        Locomotive4 dest = (Locomotive4)axon.getElement();
        if (dest == null)
            return false;
        TrainAssignment x = dest.getSequence().getAdjacent(axon.getSide());
        // Links only when dest is the train's tail and the block ahead of dest in the train's
        // direction is source.
        if (x != null && dest == x.getTrain().getConsist().getTail()
                && RouteUtils2.getAdjacent(dest, x.getDirection()) == source) {
            source.setParent(dest);
            return true;
        }
        return false;
    }

    /**
     * Attempt to reserve from one train block to the next.
     * @param u the train mark
     * @param source the source block
     * @param side the source pin
     * @param force whether a reservation is allowed on a block that is not free
     */
    private synchronized void reserveRoute(RollingStock u, Locomotive4 source, TrackSide side, boolean force) {
        Locomotive4 dest = RouteUtils2.getAdjacent(source, side);
        if (dest==null || !RouteUtils2.isHeadBlocked(dest))
            return;

        TrainSequence seq = dest.getSequence();
        // we already have a reservation
        if (seq.findTrain(u)!=null)
            return;
        // An occupied block may be taken only with force, and never when its power is NaN.
        if (!seq.isFree() && (!force || Float.isNaN(dest.getPower()))) {
            Logger log = LOG;
            if (log.isLoggable(Level.INFO)) {
                log.info("Cannot reserve: " + source.getName() + " -> " + dest.getName());
            }
            return;
        }

        TrackNode exit = side.isPrev() ? source.getPrevNode() : source.getNextNode();
        TrackSide other = RouteUtils2.findFacing(exit, dest).opposite();
        // Without force, entering through a previous-facing side of a block with enabled options
        // is refused.
        if (!other.isSet() || (!force && other.isPrev() && !dest.getDirection().isBothWays())) {
            Logger log = LOG;
            if (log.isLoggable(Level.INFO)) {
                log.info("Not allowed to reserve: " + source.getName() + " -> " + dest.getName());
            }
            return;
        }
        RoutePath r = RoutePath.between(source, side, dest, other);
        if (r.hasNoPath()) {
            Logger log = LOG;
            if (log.isLoggable(Level.INFO)) {
                log.info("Cannot find matching track route items from " + source.getName()
                        + " to " + dest.getName());
            }
            return;
        }
        // No track route lies between the blocks, so only the block sequence is updated.
        if (r.isEmptyPath()) {
            applyTrackReservation(dest, other, u, force);
            return;
        }
        if (!r.advance())
           return;

        TrackRoute head = r.getHead();
        // The block is reserved only when every item of the head route can change.
        if (allCanChange(head, force)) {
            if (applyReservation(dest, other, head, u, force)) {
                onUpdate(head);
            } else {
                onAttach(head);
            }
        }
    }

    private static boolean reserveForward(Locomotive4 blk, TrackSide side, RollingStock u) {
        return blk.updateSequence(new TrackItemListener() {
            @Override
            public TrainSequence apply(Locomotive4 blk, TrainSequence seq) {
                // The head check is repeated inside the update. When it fails, the sequence is
                // returned unchanged.
                return RouteUtils2.isHeadBlocked(blk) ? seq.enterNext(u, side) : seq;
            }});
    }

    private static boolean reserveBackward(Locomotive4 blk, TrackSide side, RollingStock u) {
        return blk.updateSequence(new TrackItemListener() {
            @Override
            public TrainSequence apply(Locomotive4 blk, TrainSequence seq) {
                return RouteUtils2.isHeadBlocked(blk)
                        ? seq.enterPrevious(u, side) : seq;
            }});
    }

    /**
     * The first train is added directly. Later ones are placed by compareTo, so the queue stays
     * ordered by urgency and then priority.
     */
    private synchronized void addTrain(Locomotive4 blk, Train train) {
        ListDeque<Train> trains = trainsByBlock.get(blk);
        // Add listener to the block when the first train is queued at that block.
        if (trains == null) {
            blk.addListener(entryListener);
            trains = ListDeque.withCapacity(4);
            trains.add(train);
            trainsByBlock.put(blk, trains);
        } else
            trains.insertSorted(train);
    }

    private boolean tryReserveFromRoute(GroupNode axon, Locomotive4 source, TrackSide side) {
        if (axon == null)
            return false;
        Locomotive4 dest = (Locomotive4)axon.getElement();
        if (dest == null)
            return false;
        TrainAssignment x = dest.getSequence().getAdjacent(axon.getSide());
        if (x != null) {
            RollingStock u = x.getTrain();
            // Needs dest to be the train's head, with source directly behind it against the
            // train's direction.
            if (dest == u.getConsist().getHead()
                    && RouteUtils2.getAdjacent(dest, x.getDirection().opposite()) == source) {
                reserveFrom(source, side, u);
                return true;
            }
        }
        return false;
    }

    private boolean applyRouteSegment(Locomotive4 dest, RollingStock u, TrackRoute t) {
        return dest.updateSequence(new TrackItemListener() {
            @Override
            public TrainSequence apply(Locomotive4 blk, TrainSequence seq) {
                return seq.setTrainItems(u, t);
            }});
    }

    final synchronized void checkBlock(Locomotive4 blk) {
        ListDeque<Train> trains = trainsByBlock.get(blk);
        if (trains == null)
            return;
        // tryActivate reserves the route when it succeeds, so each matching train already holds
        // its route when it is released below.
        int index = trains.indexOfMatch(Train::tryActivate);
        if (index < 0)
            return;

        Train first = trains.get(index);
        // Later trains are skipped when they have the same rolling stock and origin as the first
        // one. A second match is checked only against the first, not against the others.
        Predicate<Train> match = t -> !t.isSameRoute(first) && t.tryActivate();
        index = trains.indexOfMatchFrom(index + 1, match);
        if (index < 0) {
            first.releaseAndNotify();
        } else {
            // releaseAndNotify removes the train from this queue. Matches are collected first and
            // released after the scan so that the indexes stay valid.
            ArrayBuilder x = ArrayBuilder.createWithCapacity(4);
            x.add(first);
            do {
                x.add(trains.get(index));
                ++index;
                index = trains.indexOfMatchFrom(index, match);
            } while (index >= 0);
            x.forEach((Consumer<Train>) Train::releaseAndNotify);
            LOG.config("Multiple trains reserved in check");
        }
    }

    public synchronized void clearAll() {
        if (!trainsByBlock.isEmpty()) {
            trainsByBlock.forEach((blk, trains) -> closeTrains(blk, trains));
            trainsByBlock.clear();
        }
    }

    public void shutdown() {
        getStation().removeItemChangeListener(layoutListener);
        // Remove all existing entry listeners from respective block
        clearAll();
    }

    /**
     * Remove a train from given block if the train has reserved it.
     * @param previous the previous head block
     * @param u the train mark
     */
    public synchronized void releaseReservation(Locomotive4 previous, RollingStock u) {
        // only remove lock when the train has actually reserved it
        if (previous.getSequence().findTrain(u) == null)
            return;
        previous.updateSequence(new TrackItemListener() {
            @Override
            public TrainSequence apply(Locomotive4 blk, TrainSequence seq) {
                TrainSequence y = seq.detachTrain(u);
                // A fixed block that becomes free is marked ZOMBIE instead of staying free.
                if (y.isFree() && blk.getDirection().isFixed())
                    y = TrainSequence.ZOMBIE;
                return y;
            }});
    }

    public synchronized void releasePrecedingBlocks(ImmutableList<Locomotive4> preceding,
                                                    RollingStock u, Locomotive4 stop) {
        if (preceding.isEmpty())
            return;
        // walk backwards until the stop block
        ListIterator<Locomotive4> it = preceding.listIterator(preceding.size());
        while (it.hasPrevious()) {
            Locomotive4 blk = it.previous();
            if (blk != stop)
                releaseReservation(blk, u);
            else
                break;
        }
    }

    public synchronized boolean reserveFrom(Locomotive4 blk, TrackSide side, RollingStock u) {
        return blk.updateSequence(new TrackItemListener() {
            @Override
            public TrainSequence apply(Locomotive4 blk, TrainSequence seq) {
                return !seq.hasActive() ? seq.enterReleasing(u, side) : seq;
            }});
    }

    /**
     * Removes a train from the queues of its origin and destination blocks and closes it.
     * @param train the train
     */
    final synchronized void unregisterTrain(Train train) {
        removeTrain(train.getOriginBlock(), train);
        train.getPaths().forEach((t) -> unregisterEntry(train, t));
        train.close();
    }

    /**
     * Reserves the route at once if possible, otherwise queues a train reference.
     * @param u the train
     * @param entry the origin
     * @param destinations the route targets
     * @param urgent urgent reservation
     * @param ignoreBlocked deny the reservation when a destination block is not free
     * @param force whether to apply route changes with accessories
     * @param callback notified when the queued reservation is released
     * @return a train reference, or null when the route was reserved at once
     */
    public synchronized RouteHost reservePath(RollingStock u, TrackConnection entry, ImmutableList<RouteBlock> destinations,
                                                 boolean urgent, boolean ignoreBlocked, boolean force, RouteVisitor callback) {
        // The array is shared with a queued Train, so chains built here are not rebuilt later.
        RoutePath[] routeItems = new RoutePath[destinations.size()];
        boolean y = canReserve(entry, destinations, u, ignoreBlocked);
        // If canReserve passes but applyRouteItems fails, the train is queued and listens to its
        // route items at 408. If canReserve fails, the train is only queued at its blocks.
        if (y && applyRouteItems(u, entry, destinations, urgent, force, routeItems))
           return null;
        Train train = new Train(u, entry, destinations, urgent, ignoreBlocked, force, routeItems, callback);
        registerTrain(train);
        if (y)
            train.reserve();
        return train;
    }

    /**
     * Links a free block to a train standing on a neighbouring block.
     * @param source the free block
     * @param forward the preferred direction
     */
    public void reserveAdjacent(Locomotive4 source, boolean forward) {
        if (!source.getSequence().isFree())
            return;
        TrackSide side = forward ? TrackSide.NEXT : TrackSide.PREV;
        GroupNode n = RouteUtils2.getNeighbourLink(source, side);
        // The preferred side is tried first. The other side is tried only when that fails.
        if (!tryReserveFromSignal(n, source)) {
            n = RouteUtils2.getNeighbourLink(source, side.opposite());
            tryReserveFromSignal(n, source);
        }
    }

    public boolean tryClaimBlock(RollingStock u, Locomotive4 blk, Locomotive4 dest) {
        if (blk == null)
            return false;
        TrainSequence seq = blk.getSequence();
        TrainAssignment x = blk.getSequence().findTrain(u);
        // The train must be the outermost assignment on its own direction side and blk must be its
        // tail.
        if (x != null && seq.getAdjacent(x.getDirection()) == x
                && blk == u.getConsist().getTail()) {
            dest.setParent(blk);
            return true;
        }
        return false;
    }

    /**
     * Reserves ahead of the train's tail block.
     * @param u the train mark
     */
    public void reserveEntry(RollingStock u) {
        if (u==null)
            return;
        if (!u.isLocked())
            return;
        Locomotive4 source = u.getConsist().getTail();
        if (source == null)
            return;
        TrainSequence seq = source.getSequence();
        TrainAssignment x = seq.findTrain(u);
        if (x == null)
            return;
        TrackSide side = x.getDirection();
        // Reserves only when this train is the outermost assignment on its direction side of the
        // tail block.
        if (seq.getAdjacent(side) == x) {
            LockState state = x.getState();
            // For a route or shunt lock, force is true only when shunting. Otherwise the train's
            // control option decides.
            reserveRoute(u, source, side,
                    state.isRouteOrShunt() ? state.isShunt() : u.getControlType().isManual());
        }
    }

    /**
     * Attempt to make a reservation between two blocks.
     * @param u the train mark
     * @param start the start/entry block
     * @param route the final route
     * @param urgent urgent reservation
     * @param ignoreBlocked deny the reservation when a route block is not free
     * @return true for success; false for failed
     */
    public synchronized boolean tryReserve(RollingStock u, Sensing start, ImmutableList<? extends Sensing> route,
                               boolean urgent, boolean ignoreBlocked) {
        if (u==null)
            return false;
        if (!u.isLocked())
            return false;
        if (canReserve(start, route, u, ignoreBlocked)) {
            RoutePath[] routeItems = new RoutePath[route.size()];
            return applyRouteItems(u, start, route, urgent, isSet(ControlOption.SET_ACCESSORY_ALWAYS), routeItems);
        }
        return false;
    }

    synchronized boolean reserveWithTrain(RollingStock u, Locomotive4 local, RoutePath route, boolean urgent, boolean accs) {
        if (!route.advance())
            return false;
        TrackRoute head = route.getHead();
        if (!allCanChange(head, urgent))
            return false;
        applyRouteSegment(local, u, head);
        applyChange(head, accs);
        return true;
    }

    /**
     * Apply one entire route.
     * This step will connect each path with the train and activate all track linkages.
     * @param train the train
     * @param start the source
     * @param route the destination
     * @param urgent urgent reservation
     * @param accs whether to apply route changes with accessories
     * @param routeItems the cached route items
     * @return false if a route item cannot be advanced
     */
    synchronized boolean applyRouteItems(RollingStock train, Sensing start,
                                                     ImmutableList<? extends Sensing> route, boolean urgent,
                                                     boolean accs, RoutePath[] routeItems) {
        int index = 0;
        Sensing prevTrack = start;
        for(Sensing track : route) {
            RoutePath r = routeItems[index];
            if (r==null) {
                r = RoutePath.forSensors(prevTrack, track, prevTrack==start);
                routeItems[index] = r;
            }
            if (!r.advance())
                return false;
            index++;
            prevTrack = track;
        }
        index = 0;
        prevTrack = start;
        // After the first route item that cannot change, the remaining blocks are reserved with an
        // empty track route. Their track is then left unchanged.
        boolean apply = true;
        for(Sensing track : route) {
            TrackRoute r;
            if (!apply) {
                // an earlier route item could not be changed
                r = TrackRoute.EMPTY;
            } else {
                RoutePath p = routeItems[index];
                r = p.getHead();
            }
            Locomotive4 blk = track.getSensorState();
            TrackSide side = track.getSensor();
            // A block usable in both directions that faces backwards gets its side from the
            // previous block.
            if (side.isBoth() && blk.getFeedbackState().isPrev()) {
                side = RouteUtils.getBothDirections(prevTrack.getSensorState(), blk);
            }
            if (r.isEmpty()) {
                applyReservation(blk, side, TrackRoute.EMPTY, train, urgent);
            } else {
                if (allCanChange(r, urgent)) {
                    applyReservation(blk, side, r, train, urgent);
                    applyChange(r, accs);
                } else {
                    applyReservation(blk, side, TrackRoute.EMPTY, train, urgent);
                    apply = false;
                }
            }
            index++;
            prevTrack = track;
        }
        // true is returned even when some route items were not changed.
        return true;
    }

    /**
     * Release all blocks associated with a specific train.
     * @param head the current active block
     * @param u the train mark
     */
    public final void clearRoute(Locomotive4 head, RollingStock u) {
        updateRouteBlocks(head, u, RouteUtils2.getEntryDirection(u));
    }

    /**
     * Update up all blocks associated with a specific train.
     * @param head the current active block
     * @param u the train mark
     * @param side the train direction
     */
    public synchronized void updateRouteBlocks(Locomotive4 head, RollingStock u, TrackSide side) {
        // With a train, every other block of its consist is released and head keeps only this
        // train, active with NaN distance.
        if (u != null) {
            for(Locomotive4 blk : u.getConsist().allBlocks()) {
                if (blk != head) {
                    releaseReservation(blk, u);
                }
            }
            if (head!=null) {
                head.setSequence(TrainSequence.ofActive(TrainAssignment.ofControl(u, side, Double.NaN, null)));
            }
            return;
        }
        if (head==null)
            return;

        TrainSequence seq = head.getSequence();
        int i = 0, max = seq.size();
        while (i < max) {
            TrainAssignment x = seq.trainAt(i);
            RollingStock a = seq.trainAt(i).getTrain();
            releaseReservation(head, a);
            // If a controlled train's leading block is another block holding an uncontrolled entry
            // for it, that entry is extended.
            if (x.isControlled()) {
                Locomotive4 head2 = a.getConsist().getTail();
                if (head2!=null && head2 != head) {
                    TrainAssignment x2 = head2.getSequence().findTrain(a);
                    if (x2!=null && !x2.isControlled()) {
                        head2.updateSequence(new TrackItemListener() {
                            @Override
                            public TrainSequence apply(Locomotive4 blk, TrainSequence seq) {
                                return seq.extend(x2.getTrain(), x2.getDirection(), Double.NaN, null);
                            }});
                    }
                }
            }
            i++;
        }
    }

    /**
     * Update all blocks associated with a specific train.
     * @param curr the current active block
     * @param sequence the train sequence
     */
    public synchronized void updateBlockState(Locomotive4 curr, TrainSequence sequence) {
        if (curr==null)
            return;
        TrainSequence origin = curr.getSequence();
        int i = 0, j, size = origin.size();
        for(; i < size; i++) {
            TrainAssignment x = origin.trainAt(i);
            RollingStock train = x.getTrain();
            // Trains missing from the new sequence are released. Controlled ones get their leading
            // block extended, as in updateRouteBlocks.
            if (!sequence.hasTrainOn(train)) {
                releaseReservation(curr, train);
                if (x.isControlled()) {
                    Locomotive4 blk = train.getConsist().getTail();
                    if (blk!=null && blk != curr) {
                        TrainAssignment x2 = blk.getSequence().findTrain(train);
                        if (x2!=null && !x2.isControlled()) {
                            blk.updateSequence(new TrackItemListener() {
                                @Override
                                public TrainSequence apply(Locomotive4 head2, TrainSequence seq2) {
                                    return seq2.extend(x2.getTrain(), x2.getDirection(), Double.NaN, null);
                                }});
                        }
                    }
                }
            }
        }
        i = 0;
        j = sequence.size();
        for(; i < j; i++) {
            TrainAssignment x = sequence.trainAt(i);
            RollingStock train = x.getTrain();
            // A controlled train that is new here or is the active train keeps only this block.
            // All its other blocks are released.
            if (x.isControlled()
                    && (sequence.getActiveTrain()==x || !origin.hasTrainOn(train))) {
                for(Locomotive4 head : train.getConsist().allBlocks()) {
                    if (head != curr) {
                        releaseReservation(head, train);
                    }
                }
            }
        }
        // The new sequence is set last, replacing whatever the releases above left on curr.
        curr.setSequence(sequence);
    }

    /**
     * Queues a train at its origin block and at each of its destination blocks.
     * @param train the train
     */
    final synchronized void registerTrain(Train train) {
        addTrain(train.getOriginBlock(), train);
        train.getPaths().forEach((t) -> registerEntry(train, t));
    }

    /**
     * Reserves a block without an active train for a train on a neighbouring block.
     * @param source the block to reserve
     * @param forward the preferred direction
     */
    public void reservePrevious(Locomotive4 source, boolean forward) {
        TrainSequence seq = source.getSequence();
        if (seq.hasActive())
            return;
        // Here forward maps to PREV, the reverse of reserveAdjacent.
        TrackSide side = forward ? TrackSide.PREV : TrackSide.NEXT;
        GroupNode n = RouteUtils2.getNeighbourLink(source, side);
        if (!tryReserveFromRoute(n, source, side)) {
            side = side.opposite();
            n = RouteUtils2.getNeighbourLink(source, side);
            tryReserveFromRoute(n, source, side);
        }
    }

    /**
     * Reserves the block adjacent to the train's head block.
     * @param u the train mark
     */
    public void reserveBackRoute(RollingStock u) {
        Locomotive4 source = u.getConsist().getHead();
        if (source == null)
            return;
        TrainSequence seq = source.getSequence();
        TrainAssignment x = seq.findTrain(u);
        if (x == null)
            return;
        TrackSide side = x.getDirection().opposite();
        if (seq.getAdjacent(side) != x)
            return;
        Locomotive4 dest2 = RouteUtils2.getAdjacent(source, side);
        if (dest2 != null && !dest2.getSequence().hasActive()) {
           TrackSide side2 = RouteUtils2.resolveNextDirection(source, side, dest2);
           if (RouteUtils2.getAdjacent(dest2, side2) == source) {
               reserveFrom(dest2, side2, u);
           }
        }
    }

    /**
     * One collector is reused, so it is cleared before each call. Null entries are skipped.
     */
    ImmutableSet<Block> buildRouteItems(RoutePath[] source) {
        collector.clear();
        for(RoutePath r : source) {
            if (r != null) {
                r.collectLines(collector);
            }
        }
        return collector.drain();
    }

    /**
     * Releases the blocks before the given block and reserves beyond it.
     * @param u the train mark
     * @param blk the train block
     * @param side the train direction
     */
    public void reserveBlockAt(RollingStock u, Locomotive4 blk, TrackSide side) {
        if (u==null)
            return;
        if (!u.isLocked())
            return;
        BlockReservation block = u.getConsist();
        if (block.isNoBlocks())
            return;
        if (block.hasReserved()) {
            ImmutableList<Locomotive4> blocks = block.getReserved();
            Locomotive4 head = RouteUtils2.getAdjacent(blk, side);
            // Nothing is done when the block ahead is already reserved.
            if (head == null || blocks.contains(head))
                return;
            releasePrecedingBlocks(blocks, u, blk);
        }
        // Blocks after blk are released first, then the route beyond blk is reserved with force.
        reserveRoute(u, blk, side, true);
    }

    /**
     * The map entry is removed first, so unregisterTrain's removeTrain finds no queue for this
     * block and only cleans the train's other blocks.
     */
    final synchronized void removeTrainsAt(Locomotive4 blk) {
        ListDeque<Train> trains = trainsByBlock.remove(blk);
        if (trains != null) {
            blk.removeListener(entryListener);
            trains.forEach(this::unregisterTrain);
        }
    }

    /**
     * Tries to activate all queued trains and notifies those that made a reservation.
     * Only one train per train and origin block is activated.
     */
    final synchronized void checkWaitingTrains() {
        // Each train is queued at its origin block and at every destination block. The set lists
        // it once, and copying lets releaseAndNotify change the queues safely.
        Set<Train> check = new LinkedHashSet<>();
        trainsByBlock.forEach((blk, queue) -> queue.forEach(check::add));
        final ArrayBuilder x = ArrayBuilder.create();
        check.forEach(t -> {
            // anyMatch is evaluated first, so a train whose rolling stock and origin already
            // matched a released train is never activated.
            if (!x.anyMatch((Predicate<Train>) t::isSameRoute) && t.tryActivate()) {
                x.add(t);
                t.releaseAndNotify();
            }
        });
        Logger log = LOG;
        if (log.isLoggable(Level.FINE))
            log.fine("Trains that could make a reservation "+x.size());
    }

    /**
     * Verify if the source can be claimed by the train.
     * @param source the first route location
     * @param route the entire route
     * @param u the rolling stock (train)
     * @param ignoreBlocked deny when a route block is not free
     * @return true if allowed; false otherwise
     */
    public synchronized boolean canReserve(Sensing source, List<? extends Sensing> route, RollingStock u, boolean ignoreBlocked) {
        Locomotive4 curr = source.getSensorState();
        // An empty route or a start block that fails the head check cannot be reserved.
        if (isOwned() || route.isEmpty() || !RouteUtils2.isHeadBlocked(curr))
            return false;
        Sensing prevTrack = null;
        TrainSequence currSeq = curr.getSequence();
        int i = 0;
        for(Sensing track : route) {
            Locomotive4 trk = track.getSensorState();
            if (!RouteUtils2.isHeadBlocked(trk))
                return false;
            TrainSequence seq = trk.getSequence();
            if (!seq.isFree()) {
                // ignoreBlocked refuses any occupied block. NaN power or an active lock refuses it
                // always.
                if (ignoreBlocked || Float.isNaN(trk.getPower()) || seq.isActiveLocked())
                    return false;
                if (LocoUtils.isFrozen(u) && seq.hasLockedTrain())
                    return false;
                TrackSide side = track.getSensor();
                if (!RouteUtils2.getPropertiesAt(trk, side).isLocked())
                    return false;
                TrainAssignment x = seq.getAdjacent(side.opposite());
                // A train facing the entry side blocks the entry if it has no distance or its lock
                // state is known.
                if (x!=null && (!x.hasDistance() || x.getTrain().getLockState().isKnown()))
                    return false;
            }
            if (prevTrack==null) {
                // The train must stand on the start block. If the start block holds trains, it
                // must be the outermost one on the exit side.
                TrainAssignment x = currSeq.findTrain(u);
                if (x==null)
                    return false;
                TrackSide side = RouteUtils2.resolveDirection(curr, trk, track.getSensor());
                if (!RouteUtils2.getPropertiesAt(curr, side).isValid())
                    return false;
                if (currSeq.hasTrains() && currSeq.getAdjacent(side)!=x)
                    return false;
            } else {
                // currSeq is the previous route block's sequence, so every route block except the
                // last must be free. Only the final block may already hold trains, and only if the
                // checks at 792 to 802 pass.
                if (!currSeq.isFree())
                    return false;
                if (!RouteUtils2.getPropertiesAt(prevTrack.getSensorState(), prevTrack.getSensor()).isValid())
                    return false;
                if (prevTrack.getSensorState() == trk)
                    return false;
            }
            // the same block must not appear earlier in the route
            for(int j = 0, n = i - 1; j < n; j++) {
                Sensing track2 = route.get(j);
                if (track2.getSensorState() == trk)
                    return false;
            }
            i++;
            currSeq = seq;
            prevTrack = track;
        }
        return true;
    }

    /**
     * A queued reservation request of a train.
     * Listens to the route items of its path until the reservation can be made.
     */
    final class Train extends OptionListener implements RouteHost, Comparable<Train> {
        private final RollingStock route;
        private final TrackConnection entry;
        private ImmutableSet<Block> pendingItems;
        private final ImmutableList<RouteBlock> items;
        private final Priority priority;
        private final boolean urgent;
        private final boolean ignoreBlocked;
        private final boolean force;
        private final RoutePath[] routeItems;
        private boolean linked, reserved;
        private final RouteVisitor callback;

        public Train(RollingStock u, TrackConnection entry, ImmutableList<RouteBlock> items, boolean urgent,
                     boolean ignoreBlocked, boolean force, RoutePath[] paths, RouteVisitor callback) {
            TrainType info = u.getDriver();
            this.route = u;
            this.entry = entry;
            this.items = items;
            // Trains without a driver get the default priority.
            this.priority = info==null ? Priority.DEFAULT : info.getStyle();
            this.urgent = urgent;
            this.ignoreBlocked = ignoreBlocked;
            this.force = force;
            this.routeItems = paths;
            this.callback = callback;
        }

        private void unlinkItem(Block route) {
            route.removeListener(this);
        }

        private void unlinkItems() {
            if (linked) {
                pendingItems.forEach((route) -> unlinkItem(route));
                linked = false;
            }
        }

        private void linkItem(Block route) {
            route.addListener(this);
        }

        private void notifyRelease() {
            callback.accept(this);
        }

        /**
         * Trains with the same rolling stock and the same origin block are treated as one request.
         */
        public boolean isSameRoute(Train t) {
            return this.route == t.route && this.getOriginBlock() == t.getOriginBlock();
        }

        /**
         * Try to reserve an entire track route and mark successful when complete.
         * @return true if success; false otherwise
         */
        public boolean tryActivate() {
            // A request reserves only once. Later calls return false.
            if (reserved)
                return false;
            if (!canReserve(entry, items, route, ignoreBlocked)) {
                // Stops listening to route items when the route cannot be reserved. Block
                // listeners still trigger rechecks.
                unlinkItems();
            } else if (ReservationManager.this.applyRouteItems(route, entry, items, urgent, force, routeItems)) {
                reserved = true;
                return true;
            } else
                reserve();
            return false;
        }

        @Override
        public int compareTo(Train t) {
            // Urgency decides before priority.
            if (urgent != t.urgent)
                return urgent ? 1 : -1;
            return priority.compareTo(t.priority);
        }

        /**
         * This is the first destination block, not the origin. The train is also queued there, so
         * checkBlock finds it.
         */
        public Locomotive4 getStartBlock() {
            return items.getLast().getSensorState();
        }

        @Override
        public void onOptionsChanged(Block route, AddressOptions options) {
            // The start block is rechecked only when the item's direction is ready.
            if (route.getDirection().isReady()) {
                checkBlock(getStartBlock());
            }
        }

        @Override
        public TrackConnection getPosition() {
            return entry;
        }

        /**
         * Unregisters this train and notifies the callback.
         */
        public void releaseAndNotify() {
            unregisterTrain(this);
            // The train is unregistered at once. The callback runs later on the main thread.
            ReservationManager.this.runOnMain(() -> notifyRelease());
        }

        public Locomotive4 getOriginBlock() {
            return entry.getSensorState();
        }

        @Override
        public ImmutableList<RouteBlock> getPaths() {
            return items;
        }

        @Override
        public void reset() {
            unregisterTrain(this);
        }

        @Override
        public void released(Block route) {
            route.removeListener(this);
        }

        @Override
        public String toString() {
            // Example output: "train=T1 src=A dst=B|C".
            StringBuilder s = new StringBuilder();
            RollingStock u = this.route;
            s.append("train=");
            s.append(u.getName());
            s.append(" src=");
            s.append(this.getOriginBlock().getName());
            s.append(" dst=");
            boolean first = true;
            for(Sensing track : this.items) {
                if (first)
                    first = false;
                else
                    s.append("|");
                s.append(track.getSensorState().getName());
            }
            return s.toString();
        }

        /**
         * Builds the route items once and listens to them.
         */
        public void reserve() {
            // The linked flag stops listeners from being added twice.
            if (linked)
                return;

            // Chains are built once and cached. Entries built earlier by applyRouteItems are
            // reused.
            if (pendingItems==null) {
                Sensing prevTrack = entry;
                int i = 0;
                for(Sensing track : items) {
                    if (routeItems[i]==null) {
                        RoutePath r = RoutePath.forSensors(prevTrack, track, prevTrack==entry);
                        routeItems[i] = r;
                    }
                    prevTrack = track;
                    i++;
                }
                pendingItems = buildRouteItems(routeItems);
            }

            pendingItems.forEach((route2) -> linkItem(route2));
            linked = true;
        }

        public void close() {
            unlinkItems();
        }
    }
}
