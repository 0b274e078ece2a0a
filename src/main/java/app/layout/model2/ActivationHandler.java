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
            ToggleSubject step = new ToggleSubject() {
                @Override
                public void tick() {
                    boolean active = item.insert(isSetAlways());
                    listener.accept(this, active);
                }
            };
            if (i == 0) {
                scheduler.post(step::tick);
            } else {
                CancelCallback next = scheduler.schedule(step::tick, (long) i * delay);
                CancelCallback before = pending;
                pending = before == null ? next : interrupt -> before.resolve(interrupt) & next.resolve(interrupt);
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
