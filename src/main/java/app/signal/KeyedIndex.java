/*
 * Maps each valid address to an immutable set of the items that have it, replacing the set on
 * every add or remove. An item whose address is not valid is never indexed. An address whose set
 * becomes empty is dropped, and get returns an empty set for it, never null.
 */
package app.signal;

import app.collect.immutable.ImmutableSet;
import app.collect.immutable.MapFactory;
import app.layout.model2.Address3;
import app.layout.model2.PropertyStore;

import java.util.AbstractSet;
import java.util.Map;

/**
 * Indexes items of type {@code T} by their address, keeping an {@link ImmutableSet} of items per address.
 *
 * @param <T> type of objects
 */
public final class KeyedIndex<T extends PropertyStore<?, ?, ?>> {
    private final Map<Address3, ImmutableSet<T>> entries = MapFactory.newHashMap();
    /**
     * If item is not in the set, minus returns the same set and nothing changes; a set left empty
     * removes the address key.
     */
    private void removeFromIndex(Address3 address, T item) {
        ImmutableSet<T> snapshot = entries.get(address);
        if (snapshot == null) {
            return;
        }
        AbstractSet<T> items = snapshot.minus(item);
        if (items != snapshot) {
            if (items.isEmpty()) {
                entries.remove(address);
            }
            else ((Map) entries).put(address, items);
        }
    }
    /**
     * Uses the item's current id. Adding an item already present returns early, because plus gives
     * back the same set.
     */
    public void add(T item) {
        Address3 address = item.getId();
        if (address.isValid()) {
            ImmutableSet<T> snapshot = entries.get(address);
            Map<Address3, ImmutableSet<T>> map;
            ImmutableSet<T> items;
            if (snapshot == null) {
                map = entries;
                items = ImmutableSet.singleton(item);
            }
            else {
                items = snapshot.plus(item);
                if (items == snapshot) {
                    return;
                }
                map = entries;
            }
            map.put(address, items);
        }
    }
    /**
     * Call after an item's address changes. Example: an item moved from A to B is dropped from A's
     * set and added under B, its current id.
     */
    public void update(T item, Address3 oldAddress) {
        if (oldAddress.isValid()) {
            removeFromIndex(oldAddress, item);
        }
        add(item);
    }
    public void clear() {
        entries.clear();
    }
    /**
     * An invalid or unknown address yields an empty set.
     */
    public ImmutableSet<T> get(Address3 address) {
        if (address.isValid()) {
            ImmutableSet<T> items = entries.get(address);
            if (items != null) {
                return items;
            }
        }
        return ImmutableSet.empty();
    }
    public void remove(T item) {
        Address3 address = item.getId();
        if (address.isValid()) {
            removeFromIndex(address, item);
        }
    }
}
