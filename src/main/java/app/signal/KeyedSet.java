/*
 * An immutable list of values, each identified by a key that the mapper derives from the value,
 * used as a set indexed by those keys. Changing methods never alter the receiver: they return a
 * new instance that the subclass builds through withItems or empty, or the receiver itself when
 * nothing changes. The self-typed parameter M lets those methods return the concrete subclass. Key
 * lookups compare keys by reference with ==, so an equal but distinct key object does not match.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.function.ValueMapper;
import app.layout.model2.Collectable;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Consumer;

public abstract class KeyedSet<K, V, M extends KeyedSet<K, V, M>> implements Iterable<V>, Collectable<K> {

    /**
     * Insertion order is kept; withItem replaces an existing value at its current position rather
     * than moving it to the end.
     */
    protected final ImmutableList<V> items;
    /**
     * Derives each value's key; every lookup and collectInto go through it.
     */
    protected final ValueMapper<K, V> keyFunction;

    protected KeyedSet(ImmutableList<V> items, ValueMapper<K, V> keyFunction) {
        this.items = items;
        this.keyFunction = keyFunction;
    }

    //-------------------------------------------------------------------------
    // Helper methods used by lambdas
    //-------------------------------------------------------------------------

    private K keyOf(V value) {
        return keyFunction.map(value);
    }

    /**
     * Takes a raw Collection and Object so the lambda in collectInto can pass a wildcard buffer;
     * the cast to V is unchecked.
     */
    private void addKeyTo(Collection target, Object value) {
        target.add(keyOf((V) value));
    }

    /**
     * Reference comparison: a value matches only when the mapper returns the very same key object.
     */
    private boolean matchesKey(Object key, Object value) {
        return keyOf((V) value) == key;
    }

    /**
     * The cast holds only if each subclass declares itself as M.
     */
    @SuppressWarnings("unchecked")
    private M self() {
        return (M) this;
    }

    //-------------------------------------------------------------------------
    // Abstract extension points
    //-------------------------------------------------------------------------

    /**
     * Returns an empty instance of this implementation.
     * Called when the set becomes empty.
     */
    protected abstract M empty();

    /**
     * Creates a new instance with the given items.
     */
    protected abstract M withItems(ImmutableList<V> items);

    //-------------------------------------------------------------------------
    // Core set operations
    //-------------------------------------------------------------------------

    public final M withItem(V value) {
        // For example, with items [a(k1), b(k2)], adding c with key k2 finds index 1 and gives [a,
        // c], while c with key k3 finds no index and gives [a, b, c].
        int index = indexOf(keyOf(value));
        ImmutableList<V> newItems = (index < 0)
                ? items.withAppended(value)
                : items.set2(index, value);
        return withItems(newItems);
    }

    public final M without(K key) {
        int size = items.size();
        // An empty set still yields a fresh empty() instance rather than the receiver.
        if (size == 0) {
            return empty();
        }
        // A single item is handled without indexOf or removeAt: an only item with a matching key
        // yields empty(), and any other key yields the receiver.
        if (size == 1) {
            return keyOf(items.getFirst()) == key ? empty() : self();
        }

        int index = indexOf(key);
        if (index < 0) {
            // The unchanged receiver is returned, so a caller can detect "nothing removed" by
            // comparing references.
            return self();
        }

        return withItems(items.removeAt(index));
    }

    public final boolean contains(K key) {
        return items.anyMatch(v -> matchesKey(key, v));
    }

    public final V find(K key) {
        return items.findBy(v -> keyOf(v), key);
    }

    public final int indexOf(K key) {
        // withItem and without treat a negative result as "no such key".
        return items.indexWhere(v -> matchesKey(key, v));
    }

    public final boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public final int count() {
        // Same value as size(); this is the Collectable form.
        return items.size();
    }

    public final int size() {
        return items.size();
    }

    public final V first() {
        // Returns null on an empty set instead of throwing.
        return items.isEmpty() ? null : items.getFirst();
    }

    @Override
    public final void collectInto(Collection<? super K> buffer) {
        // Adds each value's key to the buffer in item order.
        items.forEach(v -> addKeyTo(buffer, v));
    }

    //-------------------------------------------------------------------------
    // Iteration
    //-------------------------------------------------------------------------

    @Override
    public void forEach(Consumer<? super V> action) {
        items.forEach(action);
    }

    @Override
    public final Iterator<V> iterator() {
        return items.iterator();
    }

    //-------------------------------------------------------------------------
    // Identity
    //-------------------------------------------------------------------------

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact runtime class must match, so two subclasses holding the same items are never
        // equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        KeyedSet<K, V, ?> other = (KeyedSet<K, V, ?>) obj;
        // Only items take part in equality, compared in order; keyFunction is ignored.
        return items.contentEquals(other.items);
    }

    @Override
    public final int hashCode() {
        // Like equals, derived from items alone.
        return items.hashCode();
    }

    @Override
    public String toString() {
        return "Waits: " + items;
    }

}
