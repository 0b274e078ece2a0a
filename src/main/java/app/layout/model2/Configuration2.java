/*
 * Holds addressed values in an immutable list and offers them for iteration, counting and equality
 * checks, with no way to change them. Instances come only from of, which maps an empty list to the
 * shared EMPTY constant, so every empty configuration built through of is the same object.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * Immutable list of configuration values
 */
public final class Configuration2 implements Iterable<AddressedValue> {
    /**
     * Empty configuration constant
     */
    public final static Configuration2 EMPTY = new Configuration2(ImmutableList.empty());
    private final ImmutableList<AddressedValue> items;

    /**
     * Create configuration
     *
     * @param items configuration values
     */
    private Configuration2(ImmutableList<AddressedValue> items) {
        this.items = items;
    }

    /**
     * Create configuration item
     *
     * @param items entries
     * @return configuration object
     */
    public final static Configuration2 of(ImmutableList<AddressedValue> items) {
        // An empty input yields EMPTY rather than a new object, so comparing a result of this
        // factory with EMPTY by identity works.
        return items.isEmpty() ? EMPTY : new Configuration2(items);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Configuration2 that = (Configuration2) o;
        // Equality compares the elements of the two lists, not the list objects.
        return items.contentEquals(that.items);
    }

    @Override
    public void forEach(Consumer<? super AddressedValue> action) {
        items.forEach(action);
    }

    /**
     * Get size
     *
     * @return count
     */
    public final int size() {
        return items.size();
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    /**
     * Obtain empty flag
     *
     * @return empty flag
     */
    public final boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public final Iterator<AddressedValue> iterator() {
        return items.iterator();
    }

    @Override
    public final String toString() {
        return "Configuration=" + items;
    }
}
