/*
 * Runs a timed signal cycle for an intersection whose lanes are grouped into numbered levels,
 * applying an aspect to every entry of the active group. updateLanes reads the last applied aspect
 * from state2, applies the next aspect to the current group or to a newly chosen one, and
 * schedules itself again with a delay that depends on the step. pendingTask tracks the one
 * outstanding timer, and each new schedule resolves the old one. Position changes from the base
 * class either force a fixed aspect or restart the cycle through reset. The listener callbacks
 * either drop a device from the lanes or change the position when a lane's observed aspect
 * contradicts the mode.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.event.listener.ControllerListener;
import app.signal.BaseIntersection;
import app.signal.CarList;
import app.signal.CarPosition;
import app.signal.PanelAdapter;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class IntersectionController extends BaseIntersection {

    private static final Logger LOG = Logger.getLogger(IntersectionController.class.getName());

    /**
     * Routes the two listener callbacks to onVehicleArrived and onSignalChanged. refresh clears
     * the adapter, and onLanesChanged passes it new lanes.
     */
    private final PanelAdapter controller2 = new PanelAdapter(new ControllerListener() {

        @Override public void onAction(RailDevice device, CarList cars) {
            IntersectionController.this.onVehicleArrived(device);
        }

        @Override public void onSide(RailDevice device, TrackSide side) {
            IntersectionController.this.onSignalChanged(device, side);
        }

    });

    /**
     * Tracks at most one scheduled step. getAndSet swaps it atomically, so a replaced task is
     * resolved with false by whichever call removed it.
     */
    private final AtomicReference<CancelCallback> pendingTask = new AtomicReference<>();

    /**
     * Number of the active lane group. It is 0 until the first selection, then lies between 1 and
     * the maximum level, and it stays unchanged if no level has lanes.
     */
    private final AtomicInteger laneIndex = new AtomicInteger();

    /**
     * Records the last aspect set by applyState and starts as restricted; updateLanes branches on
     * it to choose the next step.
     */
    private final AtomicReference<SignalAspect> state2 = new AtomicReference<>(SignalAspect.getRestricted());

    public IntersectionController(String id, String code, ItemCategory category) {
        super(id, code, category);
    }

    /**
     * Removes any pending task, resolves it with false, and returns whether there was one.
     */
    private boolean cancelPending() {
        CancelCallback pending = pendingTask.getAndSet(null);
        if(pending != null) {
            pending.resolve(false);
            return true;
        } else {
            return false;
        }
    }

    private void updateLanes() {
        // With no lanes there is nothing to drive, so the cycle stops without rescheduling.
        if(getState().isEmpty()) {
            cancelPending();
            return;
        }
        ImmutableList<IntersectionEntry> entries;
        SignalAspect state = state2.get();
        int delay;
        // The tests run in this order and the first match wins, so an aspect that meets several
        // predicates takes the earliest branch.
        if(state.isStopFlagged()) {
            entries = currentLanes();
            applyState(SignalAspect.getRedAspect(), entries);
            // Holds the aspect for the longest entry duration, and never less than 1. For example,
            // durations 2.5 and 4 give 4000.
            delay = maxWeightMillis(entries);
        } else if(state.isStopType()) {
            // This is the only branch that chooses a new lane group; the other branches reuse the
            // group at laneIndex.
            applyState(SignalAspect.getStopAspect(), selectSmartLanes());
            delay = 1000;
        } else if(state.isGreenLamp()) {
            applyState(SignalAspect.getRestricted(), currentLanes());
            // The transition time is scaled by 1000 and rounded, so 1.5 gives 1500.
            delay = Math.round(getTransitionTime() * 1000);
        } else if(state.isGoType()) {
            entries = currentLanes();
            applyState(SignalAspect.getGreenShort(), entries);
            // The delay comes from the fastest lane in the group and ranges from 3000 to 5000.
            delay = maxSpeedLimit(entries);
        } else {
            // Any other aspect ends the cycle without scheduling again.
            cancelPending();
            return;
        }
        scheduleUpdate(delay);
    }

    /**
     * Returns true as soon as one entry is not blocked according to isBlocked, and returns false
     * for an empty collection.
     */
    private boolean anyBlocked(Collection<IntersectionEntry> entries) {
        for(IntersectionEntry entry: entries) {
            if(isBlocked(entry) == false) {
                return true;
            }
        }
        return false;
    }

    private void scheduleUpdate(int delay) {
        // Schedules the new step first and resolves the replaced one afterwards, so a step is
        // always registered before the old one is dropped.
        CancelCallback pending = pendingTask.getAndSet(scheduleTask(() -> updateLanes(), delay));
        if(pending != null) {
            pending.resolve(false);
        }
    }

    /**
     * Walks the levels round-robin, starting after the last used one. With 3 levels and laneIndex
     * 2 it tries 3, then 1, then 2. Without the SMART flag the first non-empty level wins. With
     * it, the first level that has an unblocked entry wins, and otherwise the first non-empty
     * level tried is used.
     */
    private ImmutableList<IntersectionEntry> selectSmartLanes() {
        boolean smart = hasFlag(IntersectionOption.SMART);
        IntersectionLanes previous = getState();
        int levels = previous.getMaxLevel();
        int startIndex = laneIndex.get();
        ImmutableList<IntersectionEntry> entries = ImmutableList.empty();
        int index = startIndex;
        for(int tried = 0; tried < levels; tried++) {
            int newIndex = (startIndex + tried) % levels + 1;
            ImmutableList<IntersectionEntry> candidate = previous.lanesAtLevel(newIndex);
            if(candidate.isEmpty()) {
                continue;
            } else if(smart == false || anyBlocked(candidate)) {
                entries = candidate;
                index = newIndex;
                break;
            } else if(entries.isEmpty()) {
                entries = candidate;
                index = newIndex;
            }
        }
        // If every level is empty, laneIndex keeps its value and the empty list is returned, so
        // applyState changes no device.
        laneIndex.set(index);
        return entries;
    }

    private ImmutableList<IntersectionEntry> currentLanes() {
        return getState().lanesAtLevel(laneIndex.get());
    }

    private static int maxWeightMillis(Collection<IntersectionEntry> entries) {
        // Starting at 1 keeps the result at 1000 or more, even for an empty collection.
        float maxTime = 1;
        for(IntersectionEntry entry: entries) {
            float time = entry.getDuration();
            if(time > maxTime) {
                maxTime = time;
            }
        }
        return Math.round(maxTime * 1000);
    }

    private static int maxSpeedLimit(Collection<IntersectionEntry> entries) {
        int limit2 = 0;
        for(IntersectionEntry entry: entries) {
            int limit = speedLimitFor(entry);
            if(limit > limit2) {
                limit2 = limit;
            }
        }
        return limit2;
    }

    /**
     * Sorts the lane's speed limit into bands with inclusive upper bounds. For example, 40 gives
     * 3000, 45 gives 3500 and 80 gives 5000.
     */
    private static int speedLimitFor(IntersectionEntry entry) {
        float speed = measureLane(entry);
        if(speed <= 40) {
            return 3000;
        } else if(speed <= 50) {
            return 3500;
        } else if(speed <= 60) {
            return 4000;
        } else if(speed <= 70) {
            return 4500;
        } else {
            return 5000;
        }
    }

    private static float measureLane(IntersectionEntry entry) {
        RailDevice point = entry.getPoint();
        TrackSide side = entry.getSide();
        return RouteUtils3.getSpeedLimit(point, RouteUtils3.getLink(point, side), point.getSpeed());
    }

    private void applyState(SignalAspect state, Collection<IntersectionEntry> entries) {
        // state2 records the aspect even when entries is empty, so the next updateLanes branches
        // on it anyway.
        state2.set(state);
        for(IntersectionEntry entry: entries) {
            RailDevice device = entry.getPoint();
            device.requestChange(state, entry.getSide());
        }
    }

    /**
     * A lane with no car heading its way counts as blocked, and so does a reserved first car or
     * one without a feedback. Otherwise the result depends on whether the index four feedbacks
     * ahead lies inside the block. For example, index 2 in a block of 10 moving toward prev gives
     * -2, which is outside the block, so the lane is not blocked.
     */
    private boolean isBlocked(IntersectionEntry entry) {
        RailDevice point = entry.getPoint();
        TrackSide direction = entry.getSide();
        if(RouteUtils3.getLink(point, direction).isBlockSet()) {
            return true;
        }
        CarList carList = point.getPosition2();
        if(carList.isEmpty() == false && carList.getDirection() == direction) {
            CarPosition position = carList.getFirst();
            if(position.isReserved()) {
                return true;
            }
            Signal3 feedback = position.getFeedback();
            if(feedback == null) {
                return true;
            }
            FeedbackSet2 block = point.getOwner3();
            int start = block.indexOfLine(feedback);
            boolean free;
            // Looks four feedbacks ahead in the vehicle's direction
            if(direction.isPrev()) {
                start -= 4;
                free = start >= 0;
            } else {
                start += 4;
                free = start < block.size();
            }
            return free;
        }
        return true;
    }

    /**
     * Cancels any pending step first, then applies the aspect to every lane, not just the active
     * group.
     */
    private void forceState(SignalAspect state) {
        cancelPending();
        applyState(state, getState().getLanes());
    }

    private void onLanesChanged(IntersectionLanes oldLanes, IntersectionLanes newLanes) {
        // The adapter reports whether anything changed, and that result only drives the log
        // message.
        boolean changed = controller2.update(newLanes, null);
        if(changed && LOG.isLoggable(Level.FINER)) {
            LOG.finer("Lanes changed for intersection " + getId());
        }
    }

    /**
     * AUTO restarts the timed cycle, MANUAL and BLOCKED force one fixed aspect on all lanes, and
     * UNKNOWN or any other value only stops the timer.
     */
    @Override protected void positionChanged(IntersectionState state2) {
        SignalAspect state;
        switch(state2) {
        case UNKNOWN:
            cancelPending(); return;
        case AUTO:
            reset(); return;
        case MANUAL:
            state = SignalAspect.getSight(); break;
        case BLOCKED:
            state = SignalAspect.getRestricted(); break;
        default:
            cancelPending(); return;
        }
        forceState(state);
    }

    @Override protected void onValueChanged(VehicleProperty property, Object oldValue) {
        if(property == VehicleProperty.LANES) {
            // oldValue holds the previous lanes, and getState() already returns the new ones.
            onLanesChanged((IntersectionLanes) oldValue, getState());
        }
        // The base handling runs after the lane update, for every property.
        super.onValueChanged(property, oldValue);
    }

    void onVehicleArrived(RailDevice object) {
        setState(getState().excluding(object));
    }

    /**
     * Moves the position when a lane's observed aspect contradicts the current mode. In AUTO, a go
     * aspect gives MANUAL, and a non-stop aspect on a lane outside the active group gives UNKNOWN.
     * In MANUAL any non-go aspect gives UNKNOWN, and in BLOCKED any non-stop aspect gives UNKNOWN.
     * A point and side with no lane entry are ignored.
     */
    final void onSignalChanged(RailDevice point, TrackSide side) {
        IntersectionState position = getPosition();
        if(position.isKnown() == false) {
            return;
        }
        IntersectionEntry entry = getState().findLane(point, side);
        if(entry == null) {
            return;
        }
        SignalAspect kind = RouteUtils3.getKindFor(point, side);
        IntersectionState position2;
        switch(position) {
        case UNKNOWN:
            return;
        case AUTO:
            if(kind.isGoType()) {
                position2 = IntersectionState.MANUAL;
            } else if(kind.isStopType() == false && entry.getGroupNr() != laneIndex.get()) {
                position2 = IntersectionState.UNKNOWN;
            } else {
                return;
            }
            break;
        case MANUAL:
            if(kind.isGoType() == false) {
                position2 = IntersectionState.UNKNOWN;
            } else {
                return;
            }
            break;
        case BLOCKED:
            if(kind.isStopType() == false) {
                position2 = IntersectionState.UNKNOWN;
            } else {
                return;
            }
            break;
        default:
            return;
        }
        setPosition(position2);
    }

    @Override public void refresh() {
        // The adapter is cleared before the base refresh runs.
        controller2.clear();
        super.refresh();
    }

    /**
     * Forces restricted on all lanes. If lanes exist, it sets laneIndex to 0 so the next
     * selectSmartLanes call starts at level 1, and schedules the first step after 1000.
     */
    public void reset() {
        forceState(SignalAspect.getRestricted());
        if(getState().isEmpty()) {
            return;
        }
        laneIndex.set(0);
        scheduleUpdate(1000);
    }

}
