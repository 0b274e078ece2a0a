package app.signal;

import app.layout.model2.ControllerAccessory;
import app.layout.model2.ControllerDevice;
import app.layout.model2.DelayedExecutor;
import app.layout.model2.IdentifiedElement;
import app.layout.model2.MovementHandler;
import app.layout.model2.PropertyKey;
import app.layout.model2.TrainSectionProperty;
import app.layout.model2.SortableObject;
import app.layout.model2.StateListener;
import app.layout.model2.TaskScheduler;
import app.layout.model2.ToggleSubject;
import app.collect.immutable.Sleeper;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An action item that starts a queued action for each element reported by
 * its movement handler.
 */
public final class ActionItem extends AbstractOptionsItem implements StateListener {

    private static final Logger logger32 = Logger.getLogger(ActionItem.class.getName());

    /**
     * At most one pending command per element, keyed by the element.
     */
    private final ItemRegistry<SortableObject> pending = new ItemRegistry<>();

    /**
     * The current movement handler.
     */
    private MovementHandler current;

    public ActionItem(String typeName, String id, boolean reverse) {
        super(typeName, id, reverse);
    }

    /**
     * Replaces the current movement handler according to the active state.
     */
    private void replaceCurrent() {
        // The new handler is created outside the lock. The old one is closed before the new one is
        // activated, so the two never run together.
        MovementHandler next = isEnabled() ? getFirstElement().createAction(this) : null;
        synchronized (this) {
            MovementHandler current = this.current;
            if (current != null) {
                current.close();
            }
            this.current = next;
            if (next != null) {
                next.activate();
            }
        }
    }

    /**
     * Completes the given queued action and logs whether it finished or was
     * canceled.
     *
     * @param command     the finished command.
     * @param normalState {@code true} if finished with normal state.
     */
    private void onActionFinished(ToggleSubject command, boolean normalState) {
        if (normalState) {
            // After a normal finish the thread sleeps 20 ms before listeners are notified; after a
            // cancel it does not sleep.
            completeAction(command, 20);
            Logger logger = logger32;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Action '" + getId() + "' finished");
            }
        } else {
            completeAction(command, 0);
            Logger logger = logger32;
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Action '" + getId() + "' canceled");
            }
        }

    }


    private void completeAction(ToggleSubject command, int millis) {
        // Only the first completion of a command that is still pending releases it. A command
        // already removed or replaced is ignored.
        if (pending.removeByValue(command)) {
            command.cancel();
            Sleeper.sleepMillis(millis);
            notifyChanged();
        }
    }

    /**
     * Releases all the pending actions.
     */
    private void cancelQueuedActions() {
        Collection<ToggleSubject> commands = pending.drainEntries();
        // Listeners are notified only when something was actually drained.
        if(!commands.isEmpty()) {
            for(ToggleSubject command: commands) {
                command.cancel();
            }
            notifyChanged();
        }
    }


    /**
     * Closes the current movement handler.
     */
    private synchronized void closeCurrent() {
        if(current!=null) {
            current.close();
            current = null;
        }
    }


    /**
     * Dispatches an information about the number of pending actions.
     */
    private void notifyChanged() {
        int state = pending.size();
        ControllerDevice handler = getController();
        // Without a manager, the count goes to applyPendingCount on this item instead.
        if(handler==null) {
            applyPendingCount(state);
        } else {
            handler.setState(this, state);
        }
    }

    /**
     * Replaces the command queued for the given element.
     *
     * @param n       the element.
     * @param command the new command.
     */
    private void queueAction(SortableObject n, ToggleSubject command) {
        // A replaced command is released. If nothing was replaced and no command was given,
        // nothing changed and no notification is sent.
        ToggleSubject prev = pending.putEntry(n, command);
        if (prev != null) {
            prev.cancel();
        } else if (command == null) {
            return;
        }
        notifyChanged();
    }

    @Override
    public void reset() {
        // Unlike cancelQueuedActions, this notifies even when nothing was pending.
        for (ToggleSubject command : pending.drainEntries()) {
            command.cancel();
        }
        notifyChanged();
    }

    @Override
    protected void onValueChanged(PropertyKey property, Object oldValue) {
        switch((TrainSectionProperty) property) {
            case ACTIVE:
            // Both ACTIVE and CONDITION rebuild the movement handler.
            case CONDITION: replaceCurrent();
        }
        super.onValueChanged(property, oldValue);
    }

    @Override
    public final void removeElement(SortableObject n) {
        cancelAction(n);
    }

    /**
     * Starts the action for the given decoder.
     *
     * @param device a decoder.
     * @return {@code true} if the command is posted.
     */
    public boolean startAction(SortableObject device) {
        TaskScheduler workers = getScheduler();
        if(workers!=null) {
            // Returns false when there is no scheduler or an action is already pending for this
            // element.
            if(!pending.hasEntry(device)) {
                ActionItem item = this;
                DelayedExecutor<IdentifiedElement> handler = new ActionDispatcher((data, value) -> {
                    item.onActionFinished(data, value);
                }, device);
                // The action is queued before it is scheduled, so a fast finish still finds it in
                // pending.
                queueAction(device, handler);
                handler.scheduleItems(workers, getState().getItems());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onChange(MovementHandler handler, SortableObject n) {
        // Changes reported while the item is inactive are ignored.
        if(isEnabled()) {
            addElement(n);
        }
    }

    @Override
    public final void addElement(SortableObject n) {
        startAction(n);
    }

    /**
     * Removes the action for the given block.
     *
     * @param device a decoder.
     */
    public boolean cancelAction(SortableObject device) {
        ToggleSubject command = pending.removeEntry(device);
        if (command == null) {
            return false;
        }
        command.cancel();
        notifyChanged();
        return true;
    }



    @Override
    public void refresh() {
        // The handler is closed first, then queued actions are released, then the superclass
        // refreshes.
        closeCurrent();
        cancelQueuedActions();
        super.refresh();
    }
}
