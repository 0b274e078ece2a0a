package app.layout.model2;

/**
 * Marks a listener for items of type T with events of type E; it adds no members.
 *
 * @param <T> the item type
 * @param <E> the event type
 */
public interface Listener<T, E> {
}
