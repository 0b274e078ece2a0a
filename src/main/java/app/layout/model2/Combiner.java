package app.layout.model2;

/**
 * Works out a new value of an item from the item and its current value; used to change a value
 * in one step while the item is locked.
 *
 * @param <T> the item type
 * @param <V> the value type
 */
@FunctionalInterface
public interface Combiner<T, V> {

    V apply(T item, V value);
}
