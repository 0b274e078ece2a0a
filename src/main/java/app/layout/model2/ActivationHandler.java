package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.function.BiConsumer;

/**
 * Sets the items of a route one after the other, getDelay() milliseconds apart, and reports each
 * step with whether its item took the state. stop() cancels the steps not yet run.
 */
public abstract class ActivationHandler {

    private final BiConsumer<ToggleSubject, Boolean> listener;

    private CancelCallback pending;

    protected ActivationHandler(BiConsumer<ToggleSubject, Boolean> listener) {
        this.listener = listener;
    }

    /**
     * The time between two items, in milliseconds.
     */
    protected abstract int getDelay();

    /**
     * Whether an item is set even when it already holds the state.
     */
    protected abstract boolean isSetAlways();

    /**
     * Starts setting the items; steps of an earlier start still pending are cancelled first.
     */
    public synchronized void start(TaskScheduler scheduler, ImmutableList<BlockPosition> items) {
        stop();
        int delay = Math.max(getDelay(), 0);
        for (int i = 0; i < items.size(); i++) {
            BlockPosition item = items.get(i);
            Step step = new Step(item);
            if (i == 0) {
                scheduler.post(step);
            } else {
                CancelCallback next = scheduler.schedule(step, (long) i * delay);
                step.callback = next;
                CancelCallback before = pending;
                pending = before == null ? next : interrupt -> before.resolve(interrupt) & next.resolve(interrupt);
            }
        }
    }

    /**
     * One step: sets its item and reports it to the listener as the ToggleSubject that can cancel
     * it (cancel() drops this step if it has not run yet).
     */
    private final class Step implements Runnable, ToggleSubject {

        private final BlockPosition item;

        private volatile CancelCallback callback;

        Step(BlockPosition item) {
            this.item = item;
        }

        @Override
        public void run() {
            // remove(checkActive) requests the item's state; with SET_ALWAYS even when the block
            // already holds it.
            item.remove(isSetAlways());
            listener.accept(this, true);
        }

        @Override
        public void cancel() {
            CancelCallback c = callback;
            if (c != null) {
                c.resolve(true);
            }
        }
    }

    /**
     * Cancels the steps not yet run.
     */
    public synchronized void stop() {
        if (pending != null) {
            pending.resolve(true);
            pending = null;
        }
    }
}
