package app.layout.model2;

/**
 * Immutable singly linked chain. Removals copy the nodes in front of the match and share the rest.
 */
public abstract class ChainNode<T extends SortableObject, N extends ChainNode<T, N>> {

    private final T item;

    private final N next;

    public ChainNode(T item, N next) {
        this.item = item;
        this.next = next;
    }

    public final boolean containsItem(T item) {
        // Recursive and compared by reference; the depth grows with the chain length.
        return this.item == item || getNext() != null && getNext().containsItem(item);
    }

    protected abstract N copyWith(T item, N next);

    public final T getItem() {
        return item;
    }

    public final N getNext() {
        return next;
    }

    /**
     *  Copies the chain without the first node holding the given item.
     *
     * @param item     Object to find.
     * @return         New chain without that node, or this chain if the item is absent.
     */
    public final N removeItem(T item) {
        if (this.item == item) {
            return next;
        }
        if (next != null) {
            final N next = this.next.removeItem(item);
            // An unchanged tail means the item was absent, so this node is reused.
            return next == this.next ? (N) this : copyWith(this.item, next);
        }
        return (N) this;
    }

    @Override public String toString() {
        final N next = getNext();
        return item.getName() + (next != null ? ", " + next.toString() : "");
    }
}
