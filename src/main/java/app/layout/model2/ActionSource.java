package app.layout.model2;

/**
 * External action source
 */
public abstract class ActionSource {
    /**
     * Handler without action
     */
    public final static ActionSource NONE = new ActionSource() {
        @Override
        public boolean isEnabled() {
            // NONE is never enabled and keeps the base createAction, so it yields no handler.
            return false;
        }

        @Override
        public String toString() {
            return "None";
        }

        @Override
        public final ComponentType getKind() {
            return ComponentType.NONE;
        }
    };

    /**
     * Get source type
     *
     * @return source type
     */
    public abstract ComponentType getKind();

    /**
     * Check if source is active
     *
     * @return {@code true} for active state
     */
    public abstract boolean isEnabled();

    /**
     * Create action for passed listener
     *
     * @param listener listener
     * @return listener handler
     */
    public MovementHandler createAction(StateListener listener) {
        // The default returns null; callers must handle sources that supply no handler.
        return null;
    }
}
