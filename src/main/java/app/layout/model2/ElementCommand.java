package app.layout.model2;

/**
 * A command sent to a feedback element from the switchboard. DEFAULT returns the element to its
 * normal (unselected) value after it was released.
 */
public enum ElementCommand {
    DEFAULT
}
