/*
 * Track-piece condition bound to one Locomotive4 that asks for access for a train when its state's
 * trigger fires. createAction picks one of six BlockState handlers by getKind3. Each handler
 * registers itself on the bound Locomotive4 in activate, reacts to its callbacks and reports
 * through requestAccess to the StateListener. isAllowed limits candidates to the target train if
 * there is one, otherwise to trains whose driver equals the owner. Handlers that keep a
 * lastCandidate accept events while one is held.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;
import app.collect.immutable.Comparisons;
import app.event.listener.BaseEventHandler;
import c.a.n.e.table.GroupNode;

public final class TrainBlockController extends TrackPiece<RollingStock, Locomotive4> {

    /**
     * Shared base for the six handlers: activate and close add and remove this handler as a
     * listener on the bound Locomotive4, and released removes it from the one passed in.
     */
    abstract class BlockState extends BaseEventHandler implements MovementHandler {
        private final StateListener listener;

        public BlockState(StateListener listener) {
            this.listener = listener;
        }

        @Override
        public final void released(Locomotive4 block) {
            block.removeListener(this);
        }

        /**
         * A set target wins and must be the very same train object; with no target, a missing
         * owner lets any train through, and otherwise the train's driver must equal the owner.
         */
        protected final boolean isAllowed(RollingStock item) {
            RollingStock train = getTarget();

            if (train != null) {
                return train==item;
            }

            TrainType owner = getOwner();

            return owner==null || owner.equals(item.getDriver());
        }

        @Override
        public final void close() {
            Locomotive4 block = getBinding();
            if (block != null) {
                block.removeListener(this);
            }
        }

        /**
         * Every state reports through here; the listener receives this handler and the train.
         */
        protected final void requestAccess(RollingStock item) {
            listener.onChange(this, item);
        }

        @Override
        public final void activate() {
            Locomotive4 block = getBinding();

            if (block != null) {
                block.addListener(this);
            }
        }
    }

    /**
     * Follows a moving, controlled train on a covered side and asks for access when the previous
     * sequence was free or running; the candidate is cleared once the connection list holds it as
     * active.
     */
    final class EnterState extends BlockState {
        private volatile RollingStock lastCandidate;

        public EnterState(StateListener listener) {
            super(listener);
        }

        @Override
        public void onConnectionChanged(Locomotive4 block, EmptyAwareSet blocked) {
            // Reading the volatile field once makes the null check and the find use the same
            // train.
            RollingStock candidate = lastCandidate;
            if (candidate != null) {
                ScheduledEntry entry = block.getConnection().find(candidate);
                if (entry != null && entry.isActive()) {
                    lastCandidate = null;
                }
            }
        }

        @Override
        public final boolean accepts(SortableObject event) {
            return lastCandidate != null;
        }

        @Override
        public void onSideInfoChanged(Locomotive4 block, TrainSequence oldTask) {
            final TrainSequence blockInfo = block.getSequence();
            TrainAssignment assignment = blockInfo.getActiveTrain();

            // A missing, uncontrolled or wrong-side assignment resets the candidate, so accepts
            // turns false.
            if (assignment == null || !assignment.isControlled() || !getKind2().covers(assignment.getDirection())) {
                lastCandidate = null;
                return;
            }

            RollingStock candidate = assignment.getTrain();

            // Only a train with positive speed counts as entering.
            if (!(candidate.getSpeed() > 0) || !isAllowed(candidate)) {
                lastCandidate = null;
                return;
            }
            this.lastCandidate = candidate;

            // Access is requested only when the previous sequence was free or actively running; in
            // other cases the candidate is just remembered.
            if (oldTask.isFree() || oldTask.isActiveRunning()) {
                requestAccess(candidate);
            }
        }
    }

    /**
     * Fires when a stop aspect appears on a covered side while the route on that side is not a
     * stop, a stopped, controlled train sits next to that side, and the neighbour reached through
     * that side holds the same train as controlling.
     */
    final class LeaveState extends BlockState {
        public LeaveState(StateListener listener) {
            super(listener);
        }

        @Override
        public void onSignalChanged(Locomotive4 block, TrackSide from, SignalAspect signal) {
            if (signal == null || !signal.isStopType() || !getKind2().covers(from)) {
                return;
            }

            SignalAspect route = RouteUtils2.getRoutes(block, from);
            if (route.isStopType()) {
                return;
            }

            TrainAssignment assignment = block.getSequence().getAdjacent(from);
            if (assignment == null || !assignment.isControlled()) {
                return;
            }

            RollingStock candidate = assignment.getTrain();
            if (candidate.getSpeed() != 0 || !isAllowed(candidate)) {
                return;
            }
            GroupNode link = RouteUtils2.getNeighbourLink(block, from);

            if (link != null) {
                // The element behind a neighbour link must be a Locomotive4 for this cast to
                // succeed.
                Locomotive4 neighbour = (Locomotive4) link.getElement();

                if (neighbour != null) {
                    TrainAssignment other = neighbour.getSequence().findTrain(candidate);

                    if (other != null && other.isControlling()) {
                        requestAccess(candidate);
                    }
                }
            }
        }

        @Override
        public final boolean accepts(SortableObject event) {
            return false;
        }
    }

    /**
     * Once the sequence has become free, asks for access for the train that was active before, if
     * that train was moving toward a covered side.
     */
    final class ReleaseState extends BlockState {
        public ReleaseState(StateListener listener) {
            super(listener);
        }

        @Override
        public void onSideInfoChanged(Locomotive4 block, TrainSequence oldTask) {
            if (!block.getSequence().isFree()) {
                return;
            }
            TrainAssignment assignment = oldTask.getActiveTrain();

            if (assignment != null && assignment.isMoving() && getKind2().covers(assignment.getDirection())) {
                RollingStock train = assignment.getTrain();

                if (isAllowed(train)) {
                    requestAccess(train);
                }
            }
        }
        @Override
        public final boolean accepts(SortableObject event) {
            return false;
        }
    }

    /**
     * Like EnterState, but it needs a controlling rather than a controlled train, ignores speed
     * and requests access only when the previous sequence was free.
     */
    final class ReserveState extends BlockState {
        private volatile RollingStock lastCandidate;

        public ReserveState(StateListener listener) {
            super(listener);
        }

        @Override
        public final boolean accepts(SortableObject event) {
            return lastCandidate != null;
        }

        @Override
        public void onSideInfoChanged(Locomotive4 block, TrainSequence oldTask) {
            TrainAssignment assignment = block.getSequence().getActiveTrain();

            if (assignment == null || !assignment.isControlling() || !getKind2().covers(assignment.getDirection())) {
                lastCandidate = null;
                return;
            }

            RollingStock candidate = assignment.getTrain();
            if (!isAllowed(candidate)) {
                lastCandidate = null;
                return;
            }
            lastCandidate = candidate;

            if (oldTask.isFree()) {
                requestAccess(candidate);
            }
        }
    }

    /**
     * Asks for access for every active, allowed train in the blocked set that is on this state's
     * side, or on any side when the side is both, and is not yet in the connection list.
     */
    final class ReadyState extends BlockState {
        public ReadyState(StateListener listener) {
            super(listener);
        }

        @Override
        public void onConnectionChanged(Locomotive4 block, EmptyAwareSet blocked) {
            for (ScheduledEntry entry : blocked) {
                if(entry.isActive()) {
                    RollingStock train = entry.getItem();

                    if (isAllowed(train)) {
                        TrackSide side = getKind2();

                        if (side.isBoth() || getBlockSide(block, train)==side) {
                            if (block.getConnection().find(train) == null) {
                                requestAccess(train);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public final boolean accepts(SortableObject event) {
            return false;
        }
    }

    /**
     * Scans the connection list rather than the blocked set and acts only on the first active,
     * allowed train on the right side; lastCandidate keeps that train even when no request is
     * made.
     */
    final class WaitState extends BlockState {
        private volatile RollingStock lastCandidate;

        public WaitState(StateListener listener) {
            super(listener);
        }

        @Override
        public void onConnectionChanged(Locomotive4 block, EmptyAwareSet blocked) {
            for (ScheduledEntry entry : block.getConnection()) {
                if (entry.isActive()) {
                    RollingStock train = entry.getItem();

                    if (isAllowed(train)) {
                        TrackSide side = getKind2();

                        if (side.isBoth() || getBlockSide(block, train)==side) {
                            lastCandidate = train;

                            // Do not schedule when already blocked, no need to create a log-jam or train-loop
                            ScheduledEntry scheduled = blocked.find(train);

                            // A blocked entry that exists but is inactive still lets the request
                            // through.
                            if (scheduled == null || !scheduled.isActive()) {
                                requestAccess(train);
                            }
                            return;
                        }
                    }
                }
            }
            // Reached only when no entry qualified, which clears the candidate.
            lastCandidate = null;
        }

        @Override
        public final boolean accepts(SortableObject event) {
            return lastCandidate!=null;
        }
    }

    /**
     * Holder taken from the owner's getElements, or null without an owner; getOwner reads through
     * it on every call instead of caching the owner.
     */
    private final ClearableHolder<TrainType> blockHandle;

    /**
     * The side the train is assigned to in this block's sequence, or TrackSide.NONE when the
     * sequence does not hold it.
     */
    static TrackSide getBlockSide(Locomotive4 block, RollingStock train) {
        TrainAssignment assignment = block.getSequence().findTrain(train);
        return assignment!=null ? assignment.getDirection() : TrackSide.NONE;
    }

    public TrainBlockController(RollingStock from, TrainType owner, Locomotive4 handle, TrackSide side, GroupState state) {
        super(from, handle, side, state);
        this.blockHandle = owner!=null ? owner.getElements() : null;
    }

    @Override
    public MovementHandler createAction(StateListener listener) {
        // A kind outside these six gets null, so callers must allow for no handler.
        switch (getKind3()) {
            case RESERVE:
                return new ReserveState(listener);
            case ENTER:
                return new EnterState(listener);
            case WAIT:
                return new WaitState(listener);
            case READY:
                return new ReadyState(listener);
            case LEAVE:
                return new LeaveState(listener);
            case RELEASE:
                return new ReleaseState(listener);
        }
        return null;
    }

    @Override
    public ComponentType getKind() {
        return ComponentType.BLOCK;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || TrainBlockController.class != o.getClass()) { return false; }
        TrainBlockController that = (TrainBlockController) o;
        // Equal means the same kind by isSameKind and equal owner holders.
        return this.isSameAs(that);
    }

    @Override
    public int hashCode() {
        // Adds the holder's hash to the base hash, matching the holder part of isSameAs.
        int result = super.hashCode();
        return 31 * result + (blockHandle !=null ? blockHandle.hashCode() : 0);
    }

    public boolean isSameAs(TrainBlockController that) {
        return isSameKind(that) &&
                Comparisons.equalObjects(this.blockHandle, that.blockHandle);
    }

    public TrainType getOwner() {
        return blockHandle !=null ? blockHandle.get() : null;
    }

    @Override
    public String toString() {
        Locomotive4 node = getBinding();
        // Shows - when no Locomotive4 is bound.
        return "Train block='" + (node!=null ? node.getName() : "-") + "', state=" + getKind3();
    }
}
