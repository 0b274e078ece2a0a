package app.layout.model2;

/**
 * Marks a source of events about items of type V; it adds no members.
 *
 * @param <V> the item type
 */
public interface Viewable<V> {
}
