package app.layout.model2;

/**
 * Marks a collection of route items of type T; it adds no members.
 *
 * @param <T> the item type
 */
public interface RouteCollection<T> {
}
