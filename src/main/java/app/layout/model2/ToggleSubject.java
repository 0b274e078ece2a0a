package app.layout.model2;

/**
 * A pending action that can be cancelled.
 */
public interface ToggleSubject {
    /**
     * Cancels the pending action.
     */
    void cancel();
}
