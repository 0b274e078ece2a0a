package app.layout.model2;

/**
 * An interface for listening to timer ticks.
 */
public interface ToggleSubject {
    /**
     * Performs the actions.
     */
    void tick();
}
