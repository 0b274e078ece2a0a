package app.event.listener;

/**
 * Common type of the listeners that registries and observable items keep.
 */
public interface BaseListener {
}
