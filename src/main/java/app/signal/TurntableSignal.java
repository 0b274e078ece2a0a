/*
 * Moves a shift table toward a target position, either in one jump or one step per scheduled tick.
 * Moves finish when feedback signals report arrival. A tracker follows the feedbacks of the
 * connection set and the end-state location: a non-zero value at the location completes the move,
 * and one at a connection's locked feedback retargets the table to that connection's step. At most
 * one scheduled stepping task is held in pendingTask, and installing a new one cancels the
 * previous one.
 */
package app.signal;

import app.event.listener.SignalObserver;
import app.layout.model2.CancelCallback;
import app.layout.model2.ConnectionSet;
import app.layout.model2.DecoderProperty;
import app.layout.model2.DecoderType;
import app.layout.model2.ObjectType;
import app.layout.model2.Signal3;
import app.layout.model2.ShiftTableState;
import app.layout.model2.StopAssignment;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimedValue;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class TurntableSignal extends ShiftTable {

    private static final Logger logger;
    private final AtomicReference<CancelCallback> pendingTask;
    private final TrainAttachment feedbackTracker;

    protected TurntableSignal(final String address, final String unit, final ShiftTableState state, final DecoderType info) {
        super(address, unit, state, info);
        this.pendingTask = new AtomicReference();
        this.feedbackTracker = new TrainAttachment(new SignalObserver() {

            @Override
            public void onFeedbackChanged(final Signal3 item, final TimedValue value) {
                // Zero values are ignored; only a feedback turning non-zero can complete or
                // retarget a move.
                if (value.isNonZero()) {
                    TurntableSignal.this.onFeedbackChanged(item);
                }
            }

            @Override
            public void released(final Signal3 item) {
                TurntableSignal.this.onFeedbackRemoved(item);
            }
        });
    }

    private boolean applyTarget(final StopAssignment assignment) {
        final Signal3 feedback = assignment.getNode();

        // An assignment counts only when its feedback exists and is locked; the return value tells
        // the caller whether it was acted on.
        if (feedback != null && feedback.isLocked()) {
            final ShiftTableState current = this.getTail();
            final int fromIndex = current.getCount();
            final int toIndex = assignment.getStep();

            // A different step means heading toward it with an active state. The same step with no
            // location feedback means nothing will report arrival, so the move completes at once
            // with the current state deactivated.
            if (fromIndex != toIndex) {
                this.setStateViaTarget(ShiftTableState.of(toIndex, true));
            }
            else if (this.getLocation() == null) {
                this.completeMove(current.deactivate());
            }
            return true;
        }
        return false;
    }

    private void onConnectionsShifted(final ConnectionSet old, final ConnectionSet newSet) {
        this.feedbackTracker.updateFromSets(old, newSet, null);

        // Assignments are tried in order and the first one with a locked feedback wins; later ones
        // are not applied.
        for (final StopAssignment assignment : newSet.getItems()) {
            if (this.applyTarget(assignment)) {
                break;
            }
        }
    }

    private synchronized void scheduleMove(final int delay) {
        final TaskScheduler sched = this.getScheduler();

        if (sched != null) {
            final Runnable r = this::stepMove;
            // The initial delay and the period are both delay; the returned handle replaces, and
            // so cancels, any earlier task.
            final CancelCallback task = sched.scheduleWithFixedDelay(r, (long)delay, (long)delay);
            this.replaceTask(task);
        }
    }

    private void onEndFeedbackChanged(final Signal3 oldFeedback, final Signal3 newFeedback) {
        if (this.feedbackTracker.replace(oldFeedback, newFeedback) && TurntableSignal.logger.isLoggable(Level.FINER)) {
            TurntableSignal.logger.finer("Feedbacks changed for turntable " + this.getName());
        }
    }

    private void replaceTask(final CancelCallback newTask) {
        // getAndSet swaps atomically, so each old task is resolved with false exactly once, even
        // with concurrent callers.
        final CancelCallback oldTask = this.pendingTask.getAndSet(newTask);

        if (oldTask != null) {
            oldTask.resolve(false);
        }
    }

    @Override
    protected void onValueChanged(final DecoderProperty key, final Object oldValue) {
        switch (key) {
            case SHIFT_TABLE_CONNECTIONS: {
                this.onConnectionsShifted((ConnectionSet)oldValue, this.getOptions());
                break;
            }
            case END_STATE_FEEDBACK: {
                this.onEndFeedbackChanged((Signal3)oldValue, this.getLocation());
                break;
            }
        }
        super.onValueChanged(key, oldValue);
    }

    @Override
    protected void notifyTargetChanged() {
        super.notifyTargetChanged();

        final ShiftTableState fstate = this.getTail();
        final ShiftTableState tstate = this.getHead();

        // Equal counts mean no travel is needed, so the deactivated tail state is set with delay.
        // Otherwise stepping starts only when no feedback is occupied and getIndex3 gives a
        // positive delay; zero or less starts nothing.
        if (fstate.getCount() == tstate.getCount()) {
            this.setStateWithDelay(fstate.deactivate());
        }
        else if (!this.hasOccupiedFeedback()) {
            final int delay = this.getIndex3();

            if (delay > 0) {
                this.scheduleMove(delay);
            }
        }
    }

    @Override
    public void refresh() {
        this.feedbackTracker.clear();
        super.refresh();
    }

    void stepMove() {
        final ShiftTableState fstate = this.getTail();
        final int current = this.getHead().getCount();
        final int target = fstate.getCount();

        if (current == target) {
            this.replaceTask(null);
        }
        else {
            // Example: head 3 and tail 5 give next 4, which is set as an active state. Once the
            // head reads 4, next equals 5 and the task is cancelled. Without feedback or end, the
            // move then completes with the tail state deactivated; with either, arrival is left to
            // the feedback.
            final int next = current + ((current < target) ? 1 : -1);

            if (next == target) {
                this.replaceTask(null);

                if (!this.hasFeedbackOrEnd()) {
                    this.completeMove(fstate.deactivate());
                }
            }
            else {
                this.setStateViaTarget(ShiftTableState.of(next, true));
            }
        }
    }

    @Override
    public boolean applyState(final ObjectType drawing) {
        // Any pending move is cancelled before the base handles applyState.
        this.replaceTask(null);
        return super.applyState(drawing);
    }

    final void onFeedbackRemoved(final Signal3 feedback) {
        // A released location feedback clears the location; any other is dropped from the
        // connection set, which is written back only when withEndState returns a new set.
        if (feedback == this.getLocation()) {
            this.setLocation(null);
        }
        else {
            final ConnectionSet set = this.getOptions();
            final ConnectionSet newSet = set.withEndState(feedback);

            if (newSet != set) {
                this.setConnections(newSet);
            }
        }
    }

    protected void onFeedbackChanged(final Signal3 feedback) {
        if (feedback == this.getLocation()) {
            // Arrival at the location feedback completes the move using the deactivated tail
            // state; other feedbacks are looked up among the connections and, if unknown, only
            // logged.
            this.completeMove(this.getTail().deactivate());
        }
        else {
            final StopAssignment assignment = this.getOptions().find(feedback);

            if (assignment != null) {
                this.applyTarget(assignment);
            }
            else if (TurntableSignal.logger.isLoggable(Level.WARNING)) {
                TurntableSignal.logger.warning("Feedback " + feedback.getName() + " changed, but not in list");
            }
        }
    }

    static {
        logger = Logger.getLogger(TurntableSignal.class.getName());
    }
}
