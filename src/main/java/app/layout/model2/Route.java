/*
 * An immutable route: a root marker plus an ordered item list, indexed once at construction with
 * KeyIndex. contains and indexOf go through that index. Equality needs the same concrete class,
 * equal roots and equal item content. Hashing uses the root only, which keeps it consistent with
 * equals.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.KeyIndex;

import java.util.Collection;

public abstract class Route<T extends Marker> implements Collectable<T> {
    private final T root;
    private final ImmutableList<T> items;
    private final KeyIndex<T, T> index;

    protected Route(T root, ImmutableList<T> items) {
        this.root = root;
        this.items = items;
        // Built once from the final items list, with RouteCopier supplying each item's key.
        this.index = KeyIndex.of(items, RouteCopier.INSTANCE);
    }

    /**
     * Readies an item as its own index key (RouteCopier): the item is the key as it is.
     */
    static void prepare(Marker item) {
    }

    public final boolean contains(T item) {
        return indexOf(item) >= 0;
    }

    public final boolean sameRoute(Route<T> other) {
        return Comparisons.equalObjects(root, other.root) && items.contentEquals(other.items);
    }

    public final ImmutableList<T> getItems() {
        return items;
    }

    public final T getRoot() {
        return root;
    }

    protected final int indexOf(T item) {
        return index.indexOf(item);
    }

    @Override
    public final void collectInto(Collection<? super T> receiver) {
        // Adds the items in route order; the root is not added unless it also appears among the
        // items.
        receiver.addAll(getItems());
    }

    @Override
    public final int count() {
        return getItems().size();
    }

    @Override
    public final int hashCode() {
        Object o = this.root;
        // Hashes the root alone. equals also compares the root, so equal routes hash alike, and a
        // null root hashes to 0.
        return o != null ? o.hashCode() : 0;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;
        if (this == obj) {
            result = true;
        }
        else if (obj == null || getClass() != obj.getClass()) {
            result = false;
        }
        else {
            Route other = (Route) obj;
            result = sameRoute(other);
        }
        return result;
    }

    @Override
    public String toString() {
        Object o = this.root;
        StringBuilder sb = new StringBuilder();
        sb.append("Route=");
        // A null root prints as "-".
        sb.append(o != null ? ((Marker) o).getName() : "-");
        sb.append(", ");
        sb.append(items);
        return sb.toString();
    }
}
