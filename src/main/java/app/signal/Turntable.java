/*
 * Drives a turntable toward its target one position per tick of a fixed-delay task, with the delay
 * taken from getIndex3. Feedback contacts watched by feedbackMonitor can correct the current
 * position or complete the move. pendingTask holds the one active stepping task; replaceTask
 * cancels the previous one whenever a new task is set or stepping stops. A target change starts
 * stepping unless the table is already there or occupied feedback is present.
 */
package app.signal;

import app.layout.model2.DecoderProperty;
import app.layout.model2.ObjectType;
import app.layout.model2.DecoderVendor;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TransferTable;
import app.layout.model2.CancelCallback;
import app.layout.model2.TimedValue;
import app.layout.model2.Signal3;
import app.layout.model2.SideConnection;
import app.layout.model2.ConnectionSet2;
import app.event.listener.SignalObserver;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class {@code Turntable} represents a digital turntable.
 */
public final class Turntable extends TransferTableModule {

    private static final Logger LOG = Logger.getLogger(Turntable.class.getName());

    /**
     * At most one stepping task is active; every replacement goes through replaceTask.
     */
    private final AtomicReference<CancelCallback> pendingTask;
    private final TrainAttachment feedbackMonitor;

    protected Turntable(String id, String trackId, TransferTable type, DecoderVendor supervisor) {
        super(id, trackId, type, supervisor);

        this.pendingTask = new AtomicReference<>();
        // Feedback values that are zero are ignored; a released contact is handled by
        // onFeedbackRemoved.
        this.feedbackMonitor = new TrainAttachment(new SignalObserver() {
            @Override
            public void onFeedbackChanged(Signal3 element, TimedValue timedValue) {
                if (timedValue.isNonZero()) {
                    onFeedbackUpdated(element);
                }
            }

            @Override
            public void released(Signal3 element) {
                onFeedbackRemoved(element);
            }
        });
    }

    /**
     * Acts only on a locked feedback module. If the table's position differs from the feedback
     * step, the state jumps to that step; for example, position 4 and step 7 give an active 7. If
     * they match and there is no end-state feedback, the move completes. It returns true for any
     * locked module, even when nothing changed.
     */
    private boolean applyFeedbackPosition(SideConnection feedback) {
        Signal3 feedbackModule = feedback.getNode();
        if (feedbackModule != null && feedbackModule.isLocked()) {
            TransferTable target = getTail();
            int position = target.getCount();

            int value = feedback.getStep();
            if (position != value) {
                setStateViaTarget(TransferTable.of(value, true));
            } else if (getLocation() == null) {
                target = target.deactivate();
                if (!count().isUnknown()) {
                    setStateViaTarget(target);
                }
                completeMove(target);
            }
            return true;
        }
        return false;
    }

    /**
     * Only the first connection whose module is locked is applied.
     */
    private void transferConnections(ConnectionSet2 oldValue, ConnectionSet2 newValue) {
        feedbackMonitor.updateFromSets(oldValue, newValue, null);

        for (SideConnection connection : newValue.getItems()) {
            if (applyFeedbackPosition(connection)) {
                break; // only apply the first feedback
            }
        }
    }

    /**
     * The delay serves as both the initial wait and the period. Without a scheduler, no stepping
     * happens.
     */
    private synchronized void scheduleStep(int delay) {
        TaskScheduler scheduler = getScheduler();
        if (scheduler != null) {
            replaceTask(scheduler.scheduleWithFixedDelay(this::stepTurntable, delay, delay));
        }
    }

    private void onFeedbackChanged(Signal3 oldValue, Signal3 newValue) {
        if (feedbackMonitor.replace(oldValue, newValue)) {
            if (LOG.isLoggable(Level.FINER)) {
                LOG.finer("Feedbacks changed for turntable " + getId());
            }
        }
    }

    /**
     * The replaced task is resolved with false.
     */
    private void replaceTask(CancelCallback currentTask) {
        CancelCallback task = pendingTask.getAndSet(currentTask);
        if (task != null) {
            task.resolve(false);
        }
    }

    @Override
    protected void onValueChanged(DecoderProperty property, Object oldValue) {
        switch (property) {
            case TRANSFER_TABLE_CONNECTIONS -> transferConnections((ConnectionSet2) oldValue, getOptions());
            case END_STATE_FEEDBACK -> onFeedbackChanged((Signal3) oldValue, getLocation());
            default -> {
            }
        }
        super.onValueChanged(property, oldValue);
    }

    /**
     * If the table is already at the target, it is deactivated after a delay. Otherwise stepping
     * starts only without occupied feedback and with a delay above 0, so a delay of 0 never steps.
     */
    @Override
    protected void notifyTargetChanged() {
        super.notifyTargetChanged();
        TransferTable position = getTail();
        TransferTable target = getHead();

        int positionValue = position.getCount();
        int targetValue = target.getCount();
        if (positionValue == targetValue) {
            setStateWithDelay(position.deactivate());
        } else if (!hasOccupiedFeedback()) {
            int delay = getIndex3();
            if (delay > 0) {
                scheduleStep(delay);
            }
        }
    }

    @Override
    public void refresh() {
        feedbackMonitor.clear();

        super.refresh();
    }

    /**
     * Example: current 2 and target 5 set 3, then 4, active. At 5 the task is cancelled and the
     * move completes with the target deactivated, unless feedback or an end contact will finish
     * it. Moving down from 5 gives 4 first.
     */
    void stepTurntable() {
        TransferTable target = getHead();
        int currentValue = getTail().getCount();
        int targetValue = target.getCount();

        if (currentValue == targetValue) {
            replaceTask(null);
            return;
        }
        // move one slot towards the target
        int value = currentValue + (currentValue < targetValue ? 1 : -1);

        if (value == targetValue) {
            replaceTask(null);
            if (!hasFeedbackOrEnd()) {
                completeMove(target.deactivate());
            }
        } else {
            setStateViaTarget(TransferTable.of(value, true));
        }
    }

    /**
     * Any stepping in progress is cancelled before the state is applied directly.
     */
    @Override
    public boolean applyState(ObjectType objectType) {
        replaceTask(null);
        return super.applyState(objectType);
    }

    /**
     * Removing the end-state contact clears the location. Otherwise the connection set is replaced
     * only when withNode returns a different instance.
     */
    final void onFeedbackRemoved(Signal3 existing) {
        if (existing == getLocation()) {
            setLocation(null);
        } else {
            ConnectionSet2 set = getOptions();
            ConnectionSet2 newValue = set.withNode(existing);
            if (newValue != set) {
                setEntry(newValue);
            }
        }
    }

    /**
     * The end-state contact completes the move at the current position. Other contacts must be in
     * the connection set, and an unknown contact only logs a warning.
     */
    protected void onFeedbackUpdated(Signal3 contact) {
        if (contact == getLocation()) {
            completeMove(getTail().deactivate());
        } else {
            ConnectionSet2 set = getOptions();
            SideConnection feedback = set.find(contact);
            if (feedback != null) {
                applyFeedbackPosition(feedback);
            } else if (LOG.isLoggable(Level.WARNING)) {
                LOG.warning("Feedback " + contact.getId() + " changed, but not in list");
            }
        }
    }

}
