/*
 * Ties a feedback element and a change mode into an action source that hands out listeners.
 * createAction builds a Handler, which activate subscribes to the target and close unsubscribes
 * from it. While subscribed, each reported feedback state that the mode matches is forwarded to
 * the StateListener, together with the vehicle seen by the target's detector, or null when the
 * detector supplies none. Two actions are equal when they share target and mode.
 */
package app.layout.model2;

import app.event.listener.SignalObserver;

/**
 * Feedback action
 */
public final class FeedbackAction extends TrackObjectRef<Signal3> {
    private final ChangeType mode;

    /**
     * Create feedback event listener
     *
     * @param element accessory
     * @param mode    accessory mode
     */
    public FeedbackAction(Signal3 element, ChangeType mode) {
        super(element);
        this.mode = mode;
    }

    @Override
    public final MovementHandler createAction(StateListener listener) {
        return new Handler(listener);
    }

    @Override
    public final boolean isEnabled() {
        // The source counts as enabled only while a target is set. With no target, the handler's
        // activate and close do nothing and accepts returns false.
        return getTarget() != null;
    }

    @Override
    public final ComponentType getKind() {
        return ComponentType.FEEDBACK;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (FeedbackAction.class != o.getClass()))
            return false;

        FeedbackAction e = (FeedbackAction) o;
        return sameFeedback(e);
    }

    /**
     * Compare action
     *
     * @param e action
     * @return {@code true} for same event
     */
    public boolean sameFeedback(FeedbackAction e) {
        return sameTarget(e) && mode.equals(e.mode);
    }

    /**
     * Get accessory mode
     *
     * @return mode
     */
    public final ChangeType getMode() {
        return mode;
    }

    @Override
    public final int hashCode() {
        return super.hashCode() * 31 + mode.hashCode();
    }

    @Override
    public String toString() {
        Signal3 n = getTarget();
        return "Feedback '" + ((null == n) ? "-" : n.getName()) + "', " + mode;
    }

    /**
     * Listener if target is set to event
     */
    final class Handler extends SignalObserver implements MovementHandler {
        private final StateListener listener;

        /**
         * Create movement handler
         *
         * @param listener listener to movement changes
         */
        public Handler(StateListener listener) {
            this.listener = listener;
        }

        /**
         * States that the mode does not match are ignored. The vehicle is passed only when the
         * detector is a VehicleSource; any other detector results in null.
         */
        @Override
        public final void onFeedbackChanged(Signal3 target, TimedValue state) {
            // Check event
            if (getMode().matches(state)) {
                // Retrieve sensing
                VehicleState c = target.getDetector();

                // Notify listeners
                if (c instanceof VehicleSource)
                    listener.onChange(this, ((VehicleSource) c).getVehicle());
                else
                    listener.onChange(this, null);
            }
        }

        @Override
        public final void activate() {
            final Signal3 tgt = getTarget();
            if (tgt != null) {
                tgt.addListener(this);
            }
        }

        @Override
        public final void close() {
            final Signal3 tgt = getTarget();
            if (tgt != null) {
                tgt.removeListener(this);
            }
        }

        @Override
        public void released(Signal3 target) {
            // Detaches from the element passed in, without looking it up through getTarget.
            target.removeListener(this);
        }

        /**
         * The location is not consulted. The decision rests only on whether the target's requested
         * aspect matches the mode.
         */
        @Override
        public final boolean accepts(SortableObject location) {
            // Retrieve target
            final Signal3 tgt = getTarget();
            if (null == tgt)
                return false;

            // Retrieve control state
            final TimedValue c = tgt.getRequestedAspect();
            // Check if acceptable
            return getMode().matches(c);
        }
    }
}
