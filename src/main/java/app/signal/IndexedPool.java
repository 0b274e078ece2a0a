/*
 * Holds items of type M in a 1-based list that getOrCreate grows on demand through createItem,
 * along with a listener set. count records the highest index created so far. clear drains every
 * item under the lock and then deactivates each one outside it. Subclasses supply the page size,
 * item creation, activation and batch handling.
 */
package app.signal;

import app.collect.immutable.Builders;
import app.collect.immutable.ConcurrentSnapshotSet;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;
import app.event.listener.BaseListener;
import app.layout.model2.InterfaceDevice;
import app.station.Accessory;

import java.util.List;
import java.util.function.Consumer;

/**
 * Keeps a {@link ConcurrentSnapshotSet} of listeners and a lazily grown, 1-based list of paged items.
 */
public abstract class IndexedPool<T extends InterfaceDevice, M, L extends BaseListener> implements ItemCollection<T> {
    private final ConcurrentSnapshotSet<L> listeners = ConcurrentSnapshotSet.create();
    private final Accessory layout;
    private final ListDeque<M> items = ListDeque.empty();
    /**
     * Highest index created by getOrCreate; drainItems resets it to 0.
     */
    private int count = 0;
    public IndexedPool(Accessory layout) {
        super();
        this.layout = layout;
    }
    public final void addListener(L listener) {
        listeners.add(listener);
    }
    protected abstract M createItem(int ix, int first);
    /**
     * Takes the non-null items from count down to 1, so the list comes back in reverse index
     * order, then empties the pool.
     */
    protected final synchronized List<M> drainItems() {
        int stock = count;
        if (stock == 0) {
            return ImmutableList.empty();
        }
        List<M> data = Builders.createBuilderWithCapacity(stock);
        M elem;
        while (stock > 0) {
            if ((elem = items.get(stock)) != null) {
                data.add(elem);
            }
            --stock;
        }
        count = 0;
        items.clear();
        return data;
    }
    @Override
    public final void clear() {
        deactivateAll(drainItems());
    }
    @Override
    public final Accessory getPanel() {
        return layout;
    }
    protected abstract void activate(M item);
    protected abstract void deactivate(M item);
    /**
     * Empty or null lists do nothing; onBatch runs once, after every item has been activated, and
     * only when raise is set.
     */
    protected final void activateAll(List<M> controls, boolean raise) {
        if (controls != null && !controls.isEmpty()) {
            for (M i : controls) {
                activate(i);
            }
            if (raise) {
                onBatch(controls);
            }
        }
    }
    protected final void deactivateAll(List<M> controls) {
        if (controls != null && !controls.isEmpty()) {
            for (M i : controls) {
                deactivate(i);
            }
        }
    }
    protected final void forEachListener(Consumer<L> fn) {
        listeners.forEach2(fn);
    }
    /**
     * Bounds are checked against the list size, so index 0 or anything beyond the last slot
     * returns null.
     */
    public final synchronized M getItem(int ix) {
        // items are 1-based
        return ix > 0 && ix < items.size() ? items.get(ix) : null;
    }
    public final synchronized int getCount() {
        return count;
    }
    /**
     * Returns the page that the given 1-based index lies on.
     *
     * @param ix to fetch logical page for
     * @return page number (1-based) which returned element is located in
     */
    protected final int pageOf(int ix) {
        // Example with a page size of 16: indices 1..16 give page 1 and index 17 gives page 2.
        return (ix - 1) / getPageSize() + 1;
    }
    protected final int startIndexOfPage(int page) {
        // Example with a page size of 16: page 2 starts at index 17.
        return (page - 1) * getPageSize() + 1;
    }
    protected abstract int getPageSize();
    protected final synchronized List<M> getItemsAfter(int ix) {
        int size = count;
        if (size <= ix) {
            return ImmutableList.empty();
        }
        List<M> result = Builders.createBuilderWithCapacity(size - ix);
        M item;
        // The loop starts just after ix and reads count directly; null slots are skipped.
        while (++ix <= count) {
            if ((item = items.get(ix)) != null) {
                result.add(item);
            }
        }
        return result;
    }
    public final boolean isOwnerActive() {
        Accessory layout = getPanel();
        return layout != null ? layout.isActive() : false;
    }
    public final void removeListener(L listener) {
        listeners.remove(listener);
    }
    protected abstract void onBatch(List<M> items);
    protected final synchronized M getOrCreate(int index) {
        M item = null;
        if (index > 0) {
            int size = items.size();
            // An existing slot is returned as it is, with no creation and no change to count; an
            // index of 0 or less returns null.
            if (index < size) {
                item = items.get(index);
            } else {
                if (size == 0) {// slot 0 stays empty
                    items.add(item);
                    ++size;
                }
                for (; size <= index; ++size) {
                    // Each new slot gets its own index and startIndexOfPage of that index as
                    // arguments.
                    item = createItem(size, startIndexOfPage(size));
                    items.add(item);
                }
                // Example: on an empty list with index 3, slot 0 stays null, slots 1..3 are
                // created, count becomes 3 and the item at slot 3 is returned.
                count = index;
            }
        }
        return item;
    }
}
