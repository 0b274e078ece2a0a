/*
 * Tracks which owned block each train occupies and turns changes in a train's block reservation
 * into controller calls: onLevel links two block numbers with an inverted flag, onOutput unlinks
 * one, and onInfo initializes one. A block is owned when its layout editor is this linker's layout
 * and it has an address chain, and its number is its address minus one. Train, route and wiring
 * changes are queued on one named worker thread and applied under the object's lock, so the two
 * maps change in a single order. turnoutBlocks holds the owned blocks passed on the track route
 * into a block, and lookups and unlinking use the first of those in place of the block itself.
 */
package accessory.pm32;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.concurrent.ThreadPools;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.BlockPosition;
import app.layout.model2.BlockReservation;
import app.layout.model2.Capability;
import app.layout.model2.Controllable;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.RouteUtils2;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrainAssignment;
import app.layout.model2.TrainSequence;
import app.station.Accessory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Links the blocks reserved by trains through the controller. */
public final class BlockLinker {

    private static final Logger LOGGER = Logger.getLogger(BlockLinker.class.getName());
    /**
     * Level used for the link, unlink and record trace messages, so they can be switched on apart
     * from warnings and fine-grained events.
     */
    private static final Level  LOG_LEVEL = Level.CONFIG;

    /**
     * Compared by identity in isOwnedBlock to decide which blocks this linker drives.
     */
    private final Accessory       layout;
    /**
     * When true, linkBlockPair derives inversion from the two blocks' polarities and ignores any
     * direction passed in; when false it uses the passed direction or RouteUtils2.isMovable.
     */
    private final boolean                directional;
    private final Om32Listener      controller;
    /**
     * Has one thread, so queued train, route and wiring changes run one at a time in the order
     * they were submitted.
     */
    private final ScheduledExecutorService         executor;
    /**
     * Last owned block recorded for each train by recordTrainBlock, dropped by removeTrain and
     * emptied by clearAll.
     */
    private final Map<RollingStock,Locomotive4> trainBlocks;
    /**
     * Maps each block to the owned turnout blocks on the route into it, in route order. Readers
     * use only the first block of the list (getFirst).
     */
    private final Map<Locomotive4,ImmutableList<Locomotive4>> turnoutBlocks;

    /**
     * Creates a new block linker.
     * @param layout the layout object
     * @param directional create a directional layout
     * @param controller the controller
     */
    public BlockLinker(Accessory layout, boolean directional, Om32Listener controller) {
        this.layout = layout;
        this.directional = directional;
        this.controller = controller;
        this.executor = ThreadPools.newNamedSingleThreadPool("Block linker");
        this.trainBlocks = MapFactory.newHashMap();
        this.turnoutBlocks = MapFactory.newHashMap();
    }

    /** De-links the train from the blocks that has been added. */
    public synchronized void clearAll() {
        // Releases each recorded block, or its first turnout block, before the maps are emptied,
        // because releaseTrainBlock reads turnoutBlocks to choose what to release.
        trainBlocks.forEach(this::releaseTrainBlock);
        trainBlocks.clear();
        turnoutBlocks.clear();
    }

    /** Shut down. */
    public void shutdown() {
        ThreadPools.shutdownAndAwait(executor, 1000);
    }

    /**
     * Finds the current block for a train.
     * @param train the train
     * @return the block, if found, otherwise {@code null}
     */
    public synchronized Locomotive4 findTrainBlock(RollingStock train) {
        // Uses the cached block first; on a miss it searches the train's reservation for its first
        // owned block and caches that, and returns null when there is none.
        Locomotive4 block = trainBlocks.get(train);
        if (block == null) {
            block = train.getConsist().findBlock(this::isOwnedBlock);
            if (block == null)
                return null;
            recordTrainBlock(train, block);
        }
        // Another train may be active in this block's sequence, in which case that train's block
        // is used; for example T cached at A while A's active train U is cached at B yields B.
        block = resolveTrainBlock(block, train);
        final ImmutableList<Locomotive4> turnouts = turnoutBlocks.get(block);
        // A block reached over turnouts answers with its first turnout block, in the same way that
        // releaseTrainBlock and unlinkBlockOrTurnouts choose it.
        if (turnouts == null || turnouts.isEmpty())
            return block;
        return turnouts.getFirst();
    }

    /**
     * Links all specified trains.
     * @param trains the train list
     */
    public synchronized void linkTrains(Collection<RollingStock> trains) {
        // Links each train's whole reservation but records no train block, so findTrainBlock still
        // fills the cache on its first lookup.
        for (RollingStock t : trains)
            linkSegment(t.getConsist());
    }

    /**
     * De-links all specified blocks.
     * @param blocks the blocks to de-link
     */
    public void unlinkAll(Collection<Locomotive4> blocks) {
        // Not synchronized, since releaseBlock reads only the block's address and calls the
        // controller without touching either map.
        for (var block : blocks)
            releaseBlock(block);
    }

    public synchronized void removeTurnoutBlocks(Locomotive4 block) {
        ImmutableList<Locomotive4> blocks = turnoutBlocks.remove(block);
        // Logs only when the block had a non-empty turnout list; a missing or empty list is
        // removed without a trace.
        if (blocks != null && !blocks.isEmpty() && LOGGER.isLoggable(LOG_LEVEL)) {
            LOGGER.log(LOG_LEVEL, "Block '" + block.getName() + "' removed with turnout blocks " + blocks.map(Locomotive4::getName));
        }
    }

    /**
     * Recalculates the links of the specified train.
     * @param train the train to process
     */
    public void onTrainChanged(RollingStock train, BlockReservation activeRoute, boolean fast) {
        // The new reservation is read on the caller's thread at call time, and the queued work
        // compares it with the route the caller passes as active.
        final BlockReservation newRoute = train.getConsist();
        executor.execute(() -> queueTrainChange(train, activeRoute, newRoute, fast));
    }

    /**
     * Gets the 0-based number of a block.
     * @param block the block
     * @return the block number, or -1 if the block has no address
     */
    public static int blockNumber(Locomotive4 block) {
        AddressChain addr = block.getAddressChain();
        // Turns the 1-based address into a 0-based number, so address 1 gives 0 and address 33
        // gives 32; every caller treats a negative result as "number not set" and skips the
        // controller.
        return addr != null ? addr.getAddress() - 1 : -1;
    }

    /**
     * Returns the lower byte of an integer.
     * @param value the value
     * @return the lower byte
     */
    public static int lowByte(int value) {
        // Keeps the low 8 bits, so 0x1234 gives 0x34 and -1 gives 255.
        return value & 0xFF;
    }

    public void scheduleBlockCheck(Locomotive4 block) {
        // The check runs later on the worker thread, where handleWiredChange takes the lock.
        executor.execute(() -> checkBlockWiring(block));
    }

    public void scheduleRouteUpdate(Locomotive4 block, TrainSequence oldSequence) {
        // The new sequence is read now and the old one comes from the caller, so applyRoutes
        // compares the two states as they stood at this call.
        final TrainSequence newSequence = block.getSequence();
        executor.execute(() -> runRouteUpdate(block, oldSequence, newSequence));
    }

    private static BlockReservation routeOf(Locomotive4 block) {
        // Falls back to the empty reservation when no train is active, so findBlock on the result
        // finds nothing.
        final TrainAssignment a = block.getSequence().getActiveTrain();
        return a != null ? a.getTrain().getConsist() : BlockReservation.EMPTY;
    }

    private static TrackRoute routeItemsOf(Locomotive4 block) {
        final TrainAssignment a = block.getSequence().getActiveTrain();
        return a != null ? a.getItems() : TrackRoute.EMPTY;
    }

    /** De-links the block of a train, or its turnout block if there is one. */
    private void releaseTrainBlock(RollingStock train, Locomotive4 block) {
        // A block with turnout blocks is released through its first turnout block, matching how it
        // was linked.
        ImmutableList<Locomotive4> turnouts = turnoutBlocks.get(block);
        if (turnouts != null && !turnouts.isEmpty())
            releaseBlock(turnouts.getFirst());
        else
            releaseBlock(block);
    }

    /**
     * Keeps the given block when its sequence has no trains or this train is active; otherwise it
     * returns the active train's cached block, or the first owned block of that train's
     * reservation, or the given block if neither is found. It caches nothing.
     */
    private Locomotive4 resolveTrainBlock(Locomotive4 block, RollingStock train) {
        final TrainSequence sequence = block.getSequence();
        if (!sequence.hasTrains())
            return block;
        final RollingStock active = sequence.getActiveId();
        if (active == train)
            return block;
        final Locomotive4 mapped = trainBlocks.get(active);
        if (mapped != null)
            return mapped;
        final Locomotive4 found = active.getConsist().findBlock(this::isOwnedBlock);
        return found != null ? found : block;
    }

    void applyRoutes(Locomotive4 block, TrainSequence oldSeq, TrainSequence newSeq) {
        final TrainAssignment oldA = oldSeq.getActiveTrain();
        final TrainAssignment newA = newSeq.getActiveTrain();
        // A missing active train counts as an empty route on either side.
        final TrackRoute oldItems = oldA != null ? oldA.getItems() : TrackRoute.EMPTY;
        final TrackRoute newItems = newA != null ? newA.getItems() : TrackRoute.EMPTY;
        // A non-empty route that only shrinks or stays the same causes no relinking.
        if (!newItems.isEmpty() && oldItems.containsAll(newItems))
            return;
        // For example old items {t1,t2} and new {t1} return early; new {t3}, or an empty new
        // route, goes on to updateTrackRoute.
        updateTrackRoute(block, oldItems, newItems, newA);
    }

    synchronized void applyTrainChange(RollingStock train, BlockReservation activeRoute, BlockReservation newRoute, boolean fast) {
        // Owned blocks of the new and old reservations decide the case; the old one is the link
        // origin for ADD_TAIL and the target to unlink for INVERT and OTHER.
        Locomotive4 block = newRoute.findBlock(this::isOwnedBlock);
        Locomotive4 oldBlock = activeRoute.findBlock(this::isOwnedBlock);
        if (block == null) {
            // The train no longer holds an owned block, so its old block, or that block's first
            // turnout block, is unlinked down and clean and the train is forgotten.
            if (oldBlock != null)
                unlinkBlockOrTurnouts(oldBlock, false, true);
            removeTrain(train);
            return;
        }

        // The reservation comparison picks one case below, and each case changes only the links
        // that the kind of change affects.
        BlockReservation.ReservationChange evtType = newRoute.compare(activeRoute);
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine(evtType + " for train " + train.getName());
        switch (evtType) {
        // Only the control block moved, so no controller call is made and the train is simply
        // recorded again at the end.
        case CONTROL_CHANGED:
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.fine("Control block changed for train " + train.getName());
            break;
        case EQUAL: {
            // In fast mode an unchanged reservation is relinked only if some reserved block is
            // reversible, and the loop stops after the first one so the relink happens once.
            if (fast) {
                Collection<Locomotive4> reserved = newRoute.getReserved();
                for (Locomotive4 b : reserved) {
                    if (b.getCapability().isReversible()) {
                        // just release and link them...
                        releaseReservation(reserved);
                        linkChain(newRoute.getControl(), reserved);
                        break;
                    }
                }
            } else {
                if (LOGGER.isLoggable(Level.WARNING))
                    LOGGER.warning("Event for unchanged train blocks of " + train.getName());
            }
            break;
        }
        case REMOVE_TAIL:
        {
            // The new route's first owned block is unlinked up and clean, or its first turnout
            // block if it has one.
            unlinkBlockOrTurnouts(block, true, true);
            break;
        }
        case ADD_TAIL:
        {
            // Walks the new route's release blocks starting after the old head, initializing each
            // owned block and linking it to the previous owned block over that block's active
            // route items.
            Locomotive4 b = activeRoute.getHead();
            for (;;) {
                b = newRoute.nextReleaseBlock(b);
                if (b == null)
                    break;
                // Non-owned blocks are skipped without resetting oldBlock, so the next owned block
                // links across the gap.
                if (!isOwnedBlock(b))
                    continue;
                initBlock(b);
                if (oldBlock != null)
                    linkWithTurnouts(b, oldBlock, routeItemsOf(oldBlock));
                oldBlock = b;
            }
            break;
        }
        case REMOVE_HEAD:
        {
            // find the next reserved owned block
            Locomotive4 nb = newRoute.getTail();
            // Steps from the new tail through the old route's reserved blocks until it finds an
            // owned one, or runs out; the owned block found is then unlinked down and clean.
            do {
                nb = activeRoute.nextReservedBlock(nb);
                if (nb == null)
                    break;
            } while (!isOwnedBlock(nb));
            // turn it off
            if (nb != null)
                unlinkBlockOrTurnouts(nb, false, true);
            break;
        }
        case ADD_HEAD:
        {
            // Starting from the old tail, links each newly reserved block to the one before it,
            // and stops at the route's end or when a link over turnouts reports failure.
            Locomotive4 currentBlock = activeRoute.getTail();
            Locomotive4 nextBlock;
            for (;;) {
                nextBlock = newRoute.nextReservedBlock(currentBlock);
                if (nextBlock == null)
                    break;
                if (!linkBlocks(currentBlock, nextBlock))
                    break;
                currentBlock = nextBlock;
            }
            break;
        }
        case INVERT: {
            // The old block is unlinked without clean before the whole new reservation is relinked
            // from scratch.
            if (oldBlock != null)
                unlinkBlockOrTurnouts(oldBlock, false, false);
            linkSegment(newRoute);
            break;
        }
        case RESERVATION_CHANGED: {
            // Releases the first owned block of the old reservation, then chains the new reserved
            // blocks starting from the new control block.
            releaseReservation(activeRoute.getReserved());
            linkChain(newRoute.getControl(), newRoute.getReserved());
            break;
        }
        case OTHER: {
            if (LOGGER.isLoggable(LOG_LEVEL))
                LOGGER.log(LOG_LEVEL, "Other change for train " + train.getName());
            if (oldBlock != null)
                unlinkBlockOrTurnouts(oldBlock, false, true);
            // After unlinking the old block, the new reservation is linked and initialized only
            // when its owned block is wired.
            if (block.isElectrified()) {
                linkSegment(newRoute);
                initBlock(block);
            }
            break;
        }
        }
        // Every path that gets past the null check records the train at the new owned block.
        recordTrainBlock(train, block);
    }

    /**
     * Handles three cases: both owned links them over the target's active route items; only the
     * target owned initializes it; only the source owned, with a target that has a layout editor,
     * initializes the first owned block of the source's active train route. It returns false only
     * when the link over turnouts fails, so chains go on past skipped pairs.
     */
    private boolean linkBlocks(Locomotive4 sourceBlock, Locomotive4 reservedBlock) {
        if (isOwnedBlock(reservedBlock)) {
            if (isOwnedBlock(sourceBlock)) {
                return linkWithTurnouts(sourceBlock, reservedBlock, routeItemsOf(reservedBlock));
            } else {
                // initialize the reserved block
                initBlock(reservedBlock);
            }
        } else if (isOwnedBlock(sourceBlock) && reservedBlock.getLayoutEditor() != null) {
            Locomotive4 b = routeOf(sourceBlock).findBlock(this::isOwnedBlock);
            if (b != null) {
                initBlock(b);
            }
        }
        return true;
    }

    private void linkSegment(BlockReservation reservation) {
        // A reservation with neither reserved nor release blocks needs no links.
        if (!(reservation.hasReserved() || reservation.hasRelease()))
            return;
        // With a null source, linkChain takes the first block as the source without linking it and
        // then links each later block to the one before it.
        linkChain(null, reservation.allBlocks());
    }

    private void queueTrainChange(RollingStock train, BlockReservation activeRoute, BlockReservation newRoute, boolean fast) {
        applyTrainChange(train, activeRoute, newRoute, fast);
    }

    /**
     * De-links a block.
     * @param block the block to de-link
     */
    private void releaseBlock(Locomotive4 block) {
        // Unlinks down and clean by number only, without the wiring check that unlinkBlock makes.
        int number = blockNumber(block);
        if (number >= 0)
            controller.onOutput(number, false, true);
    }

    private boolean unlinkBlockOrTurnouts(Locomotive4 block, boolean up, boolean clean) {
        // A missing or empty turnout list unlinks the block itself; otherwise its first turnout
        // block is unlinked.
        ImmutableList<Locomotive4> blocks = turnoutBlocks.get(block);
        if (blocks == null || blocks.isEmpty())
            return unlinkBlock(block, up, clean);
        return unlinkBlock(blocks.getFirst(), up, clean);
    }

    /**
     * Maps route items to owned blocks in route order and drops any item without one, so the
     * result may be empty but is never null.
     */
    private ImmutableList<Locomotive4> turnoutBlocksOf(TrackRoute items) {
        ImmutableList<Locomotive4> list = ImmutableList.empty();
        for (BlockPosition i : items) {
            Locomotive4 b = blockOfItem(i);
            if (b != null)
                list = list.withAppended(b);
        }
        return list;
    }

    private void runRouteUpdate(Locomotive4 block, TrainSequence oldSeq, TrainSequence newSeq) {
        applyRoutes(block, oldSeq, newSeq);
    }

    private void recordTrainBlock(RollingStock train, Locomotive4 block) {
        // Map.put returns the previous block, and the identity check logs both a first record and
        // a move to another block, but not a repeat.
        if (trainBlocks.put(train, block) != block && LOGGER.isLoggable(LOG_LEVEL)) {
            LOGGER.log(LOG_LEVEL, "Train '" + train.getName() + "' linked to block " + block.getName());
        }
    }

    private void checkBlockWiring(Locomotive4 block) {
        handleWiredChange(block);
    }

    private synchronized void updateTrackRoute(Locomotive4 block, TrackRoute oldItems, TrackRoute newItems, TrainAssignment newA) {
        // An empty new route drops the block's turnout list, and only when a non-empty list
        // existed is the block itself unlinked up and clean at the end.
        if (newItems.isEmpty()) {
            Collection<Locomotive4> b = turnoutBlocks.remove(block);
            if (b == null || b.isEmpty())
                return;
        } else {
            // may happen if the train is unassigned
            if (newA == null) {
                LOGGER.warning("Cannot change track route items if there is no train");
                return;
            }
            // if we had no items, just try to link with previous
            if (oldItems.isEmpty()) {
                // With no earlier items, the only action is linking from the previous block of the
                // train's reservation, and only if that block is owned and no turnout list is
                // stored; a stored empty list also counts as stored.
                if (turnoutBlocks.get(block) == null) {
                    final RollingStock train = newA.getTrain();
                    final Locomotive4 previous = train.getConsist().previousBlock(block);
                    if (previous != null && isOwnedBlock(previous)) {
                        linkWithTurnouts(previous, block, newItems);
                    }
                }
                return;
            }
            ImmutableList<Locomotive4> newBlocks = turnoutBlocksOf(newItems);
            // The new list always replaces the old one, and an unchanged list leads to no
            // controller call.
            ImmutableList<Locomotive4> oldBlocks = turnoutBlocks.put(block, newBlocks);
            if (newBlocks.contentEquals(oldBlocks))
                return;
            if (!newBlocks.isEmpty()) {
                // A changed, non-empty list unlinks its first turnout block instead of the block
                // itself.
                block = newBlocks.getFirst();
            }
        }
        unlinkBlock(block, true, true);
    }

    /** Handles a change of the wiring of the specified block. */
    private synchronized void handleWiredChange(Locomotive4 block) {
        final boolean wired = block.isElectrified();
        if (LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("Block '" + block.getName() + "' changed wired: " + wired);
        // With no active train in the block there is nothing to link or release.
        RollingStock train = block.getSequence().getActiveId();
        if (train == null)
            return;
        if (!wired) {
            releaseBlock(block);
            if (LOGGER.isLoggable(LOG_LEVEL))
                LOGGER.log(LOG_LEVEL, "Unlink unwired block '" + block.getName() + "' down");
        } else {
            BlockReservation reservation = train.getConsist();
            final Locomotive4 ownedBlock = reservation.findBlock(this::isOwnedBlock);
            // A newly wired block that is the train's first owned block is initialized and the
            // whole reservation is relinked; any other block is relinked from the reservation
            // block before it.
            if (block == ownedBlock) {
                initBlock(block);
                linkSegment(reservation);
            } else {
                final Locomotive4 previous = reservation.previousBlock(block);
                if (previous != null) {
                    linkFollowing(reservation, previous);
                }
            }
        }
    }

    /**
     * Links each following reservation block to the one before it, and stops at the end of the
     * reservation or when linkBlocks returns false.
     */
    private void linkFollowing(BlockReservation reservation, Locomotive4 block) {
        Locomotive4 last = block;
        for (;;) {
            block = reservation.nextBlock(block);
            if (block == null)
                return;
            boolean moving = linkBlocks(last, block);
            last = block;
            if (!moving)
                return;
        }
    }

    public synchronized void removeTrain(RollingStock train) {
        Locomotive4 block = trainBlocks.remove(train);
        if (block != null && LOGGER.isLoggable(LOG_LEVEL)) {
            LOGGER.log(LOG_LEVEL, "Train '" + train.getName() + "' removed from block " + block.getName());
        }
    }

    /**
     * Acts only on the first owned block in the collection: its turnout list is removed and each
     * turnout block unlinked, then the block itself, all down and clean.
     */
    private void releaseReservation(final Collection<Locomotive4> items) {
        for (Locomotive4 b : items) {
            if (isOwnedBlock(b)) {
                // try to unlink turnouts if any...
                Collection<Locomotive4> blocks = turnoutBlocks.remove(b);
                if (blocks != null) {
                    for (Locomotive4 i : blocks)
                        unlinkBlock(i, false, true);
                }
                unlinkBlock(b, false, true);
                break;
            }
        }
    }

    /**
     * Returns the last source block when a link fails, and null when every link went through or
     * the collection was empty; for example with [A,B,C], if B to C fails the result is B.
     */
    private Locomotive4 linkChain(Locomotive4 sourceBlock, Collection<Locomotive4> reserved) {
        for (Locomotive4 reservedBlock : reserved) {
            if (sourceBlock == null || linkBlocks(sourceBlock, reservedBlock)) {
                sourceBlock = reservedBlock;
                continue;
            }
            return sourceBlock;
        }
        return null;
    }

    private boolean initBlock(Locomotive4 block) {
        int number = blockNumber(block);
        if (number < 0) {
            LOGGER.warning("Block number not set for init block " + block.getName());
            return false;
        }
        // The controller receives the block together with its 0-based number.
        controller.onInfo(block, number);
        return true;
    }

    private boolean linkBlockPair(Locomotive4 from, Locomotive4 to, Boolean direction) {
        boolean inverted = false;
        // Self links, unwired blocks and blocks without a number give false and send nothing.
        if (from == to) {
            // should not attempt it ...
            LOGGER.warning("Tried to link a block with itself: " + from.getName());
            return false;
        }
        if (!from.isElectrified()) {
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.fine("Tried to link from a source block that is not wired: " + from.getName());
            return false;
        }
        if (!to.isElectrified()) {
            if (LOGGER.isLoggable(Level.FINE))
                LOGGER.fine("Tried to link to a destination block that is not wired: " + to.getName());
            return false;
        }
        final int fnum = blockNumber(from);
        final int tnum = blockNumber(to);
        if (fnum < 0) {
            LOGGER.warning("Block number not set for source " + from.getName());
            return false;
        }
        if (tnum < 0) {
            LOGGER.warning("Block number not set for destination " + to.getName());
            return false;
        }
        // Two blocks sharing a number count as linked, and no controller call is made.
        if (fnum == tnum) {
            // same block number, nothing to link
            return true;
        }

        if (directional) {
            // Directional layouts invert when the polarities differ; otherwise an explicit
            // direction wins and a null one falls back to RouteUtils2.isMovable.
            inverted = (from.getPolarity() != to.getPolarity());
        } else {
            inverted = direction != null ? direction : RouteUtils2.isMovable(from, to);
        }

        controller.onLevel(fnum, tnum, inverted, true);
        if (LOGGER.isLoggable(LOG_LEVEL))
            LOGGER.log(LOG_LEVEL, "Link block '" + from.getName() + "' -> '" + to.getName() + "', inverted=" + inverted);
        return true;
    }

    private Locomotive4 blockOfItem(BlockPosition i) {
        Block b = i.getBlock();
        // Only controllable blocks map to a linkable block, through the controller's getInfo, and
        // the result must also be owned.
        if (!(b instanceof Controllable))
            return null;
        Locomotive4 block = controller.getInfo((Controllable)b);
        return block != null && isOwnedBlock(block) ? block : null;
    }

    private boolean linkWithTurnouts(Locomotive4 fromBlock, Locomotive4 toBlock, TrackRoute items) {
        if (items.isEmpty())
            return linkBlockPair(fromBlock, toBlock, null);
        ImmutableList<Locomotive4> blocks = turnoutBlocksOf(items);
        // The list is stored even when empty, which marks the target as linked for the check in
        // updateTrackRoute.
        turnoutBlocks.put(toBlock, blocks);
        if (blocks.isEmpty())
            return linkBlockPair(fromBlock, toBlock, null);
        // Exactly one hop carries the movable flag: the first turnout hop when "just" holds,
        // otherwise the final hop into toBlock, and every other hop gets false.
        boolean mov = RouteUtils2.isMovable(fromBlock, toBlock);
        boolean just = false;
        if (mov) {
            Capability cap = fromBlock.getCapability();
            if (cap.isReversible()) {
                just = true;
            } else {
                Capability toCap = toBlock.getCapability();
                // "just" holds when the source is reversible, or when the target is directional
                // and not reversible while the source is not directional.
                just = !toCap.isReversible() && toCap.isDirectional() && !cap.isDirectional();
            }
        }
        Boolean v = mov;
        Iterator<Locomotive4> i = blocks.iterator();
        if (just) {
            while (i.hasNext()) {
                Locomotive4 b = i.next();
                // For example A reversible, turnouts [T1,T2] and B: A to T1 gets true, T1 to T2
                // gets false, and T2 to B gets false.
                linkBlockPair(fromBlock, b, mov);
                // from now on, always false
                v = false;
                fromBlock = b;
            }
        } else {
            while (i.hasNext()) {
                Locomotive4 b = i.next();
                // Without "just", A to T1 and T1 to T2 get false, and the final T2 to B carries
                // mov.
                linkBlockPair(fromBlock, b, false);
                fromBlock = b;
            }
        }
        // Only the last hop's result is returned; failures on the turnout hops do not change it.
        return linkBlockPair(fromBlock, toBlock, v);
    }

    private boolean unlinkBlock(Locomotive4 block, boolean up, boolean clean) {
        // A null block, an unwired block or a block without a number is refused with false before
        // any controller call.
        if (block == null) {
            LOGGER.warning("Tried to unlink an empty block ");
            return false;
        }
        if (!block.isElectrified()) {
            LOGGER.fine("Do not remove unwired block");
            return false;
        }
        int number = blockNumber(block);
        if (number < 0) {
            LOGGER.warning("Block number not set for unlinked block " + block.getName());
            return false;
        }
        // The up and clean flags go to the controller unchanged.
        controller.onOutput(number, up, clean);
        if (LOGGER.isLoggable(LOG_LEVEL))
            LOGGER.log(LOG_LEVEL, "Unlink block '" + block.getName() + (up ? "' up, clean=" : "' down, clean=") + clean);
        return true;
    }

    private boolean isOwnedBlock(Locomotive4 block) {
        // Ownership needs both the identical layout object and an address chain, so an owned block
        // always has a number of 0 or more when its address is 1 or more.
        return block.getLayoutEditor() == layout && block.getAddressChain() != null;
    }

}
