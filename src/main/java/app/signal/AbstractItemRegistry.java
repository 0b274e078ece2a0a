package app.signal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.ListDeque;
import app.collect.immutable.MapFactory;
import app.event.listener.BaseListener;
import app.layout.model2.Address3;
import app.layout.model2.EventListener;
import app.layout.model2.PropertyKeyFilter;
import app.layout.model2.PropertyStore;
import app.layout.model2.SortableObject;
import app.io2.Category;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The Class AbstractItemRegistry.
 *
 * @param <T> the generic type
 * @param <G> the property type
 * @param <L> the listener type
 */
public abstract class AbstractItemRegistry<T extends PropertyStore<T, G, ?>, G extends PropertyKeyFilter, L extends BaseListener>
		extends ObservableItem<L> implements EventListener<T, G, L> {

	/** The names. */
	private final Map<String, T> byName;

	/**
	 * Address index kept in step with byName and items under this object's lock.
	 */
	private final KeyedIndex<T> addressIndex;

	private final ListDeque<T> items;

	/** The max size. */
	private int maxSize = 0;

	/** The snapshot. */
	private ImmutableList<T> snapshot;

	protected AbstractItemRegistry(final ComponentProvider supplier) {
		super(supplier);
		byName = MapFactory.newHashMap();
		items = ListDeque.empty();
		addressIndex = new KeyedIndex<>();
	}

	protected AbstractItemRegistry(final ComponentProvider supplier, final int capacity) {
		super(supplier);
		byName = MapFactory.newHashMap(capacity);
		items = ListDeque.withCapacity(capacity);
		addressIndex = new KeyedIndex<>();
	}

	private synchronized boolean containsAllItems(Collection<T> collection) {
		return items.sameElementsAs(collection);
	}

	private boolean isNotRegistered(PropertyStore t) {
		return !containsElement((T)t);
	}

	@Override
	public final synchronized ImmutableSet<T> findAll(final Address3 address) {
		return addressIndex.get(address);
	}

	@Override
	public final ImmutableList<T> selectAll(final Collection<T> collection) {
		// Nothing is done when the registry already holds the same elements. With a library
		// client, the request is forwarded and an empty list is returned, since rejections are not
		// known locally.
		if (containsAllItems(collection)) {
			return ImmutableList.empty();
		} else {
			final ClientSession config = getClientSession();
			if (config != null) {
				config.getDispatcher().sendSetCollection(getItemType(), this, collection);
				return ImmutableList.empty();
			}
			return addAll(collection);
		}
	}

	@Override
	public final boolean requestAdd(T item) {
		final ClientSession config = getClientSession();
		if (config != null) {
			if (containsElement(item)) {
				return false;
			}
			config.requestAdd(getItemType(), item);
			return true;
		} else {
			return add(item);
		}
	}

	/**
	 * Adds the internal.
	 *
	 * @param item the item
	 * @return true, if the item was added
	 */
	protected final synchronized boolean addInternal(final T item) {
		final boolean result;
		// A maxSize above 0 caps the number of names. For example, with 3 set and 3 registered, a
		// fourth item is rejected. 0 means no limit.
		if (maxSize > 0 && byName.size() >= maxSize) {
			result = false;
		} else {
			final String name = item.getName();
			// The first registration of a name wins. If a different object already held the name,
			// it is put back. Re-adding the same instance also returns false.
			final T old = byName.put(name, item);
			if (old == null) {
				items.add(item);
				addressIndex.add(item);
				invalidateSnapshot(item);
				result = true;
			} else {
				if (old == item) {
					result = false;
				} else {
					byName.put(name, old);
					result = false;
				}
			}
		}
		return result;
	}

	protected final synchronized void clearAll() {
		byName.clear();
		items.clear();
		addressIndex.clear();
		invalidateSnapshot(null);
	}

	/**
	 * Invalidate snapshot.
	 *
	 * @param o the o
	 */
	protected void invalidateSnapshot(T o) {
		// The snapshot is rebuilt lazily by the next getSnapshot.
		snapshot = null;
	}

	@Override
	public final synchronized int getMaxSize() {
		return maxSize;
	}

	@Override
	public final boolean containsElement(final T e) {
		return hasName(e.getName());
	}

	/**
	 * Unique name.
	 *
	 * @param name      the name.
	 * @param separator the separator
	 * @return the string
	 */
	protected final synchronized String uniqueName(final String name, final String separator) {
		// Suffixes start at 2. With separator "-", a taken "Wagon" becomes "Wagon-2", then
		// "Wagon-3", and so on.
		int addend = 1;
		String result = name;
		while (hasName(result)) {
			addend++;
			result = name + separator + addend;
		}
		return result;
	}

	/**
	 * Update.
	 *
	 * @param object   the object
	 * @param property the property
	 * @param value    the value
	 */
	@Override
	public final void setIntValue(final T object, final G property, final int value) {
		setValue(object, property, Integer.valueOf(value));
	}

	@Override
	public final void setValue(final T object, final G property, final Object value) {
		final Object oldValue = object.getProperty(property);
		if (object.setProperty(property, value)) {
			// A changed identity property re-indexes the item, passing the old value as the
			// previous key.
			if (property.isIdentity()) {
				putAddress((Address3) oldValue, object);
			}
			onDefinitionChanged(object, property, oldValue);
		}
		final InfoServer hub = getInfoServer();
		if (hub != null && hub.hasConnections()) {
			final String keyName;
			// After a rename the hub is given the old name so receivers can find the item. The hub
			// is notified even when setProperty reports no change.
			if (property.isName()) {
				keyName = (String) oldValue;
			} else {
				keyName = object.getName();
			}
			hub.getResponder().sendPropertyChanged(getItemType(), keyName, property, value);
		}
	}

	protected abstract void onDefinitionChanged(T object2, G property, Object oldValue);

	protected final void releaseAll(final Collection<T> items) {
		if (items != null && !items.isEmpty()) {
			items.forEach(SortableObject::refresh);
		}
	}

	@Override
	public final synchronized T findByName(final String name) {
		return byName.get(name);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	protected final synchronized Collection<T> getItems2() {
		return items;
	}

	/**
	 * Gets the item type.
	 *
	 * @return the item type
	 */
	protected abstract Category getItemType();

	/**
	 * Replaces the contents with the given items.
	 *
	 * @param items the new items
	 * @return the items that were rejected
	 */
	public abstract ImmutableList<T> addAll(Collection<T> items);

	/**
	 * Adds an item.
	 *
	 * @param item the item
	 * @return true if it was added
	 */
	public abstract boolean add(T item);

	/**
	 * Removes an item.
	 *
	 * @param item the item
	 * @return true if this item was removed
	 */
	public abstract boolean remove(T item);

	/**
	 * Checks for.
	 *
	 * @param name the name
	 * @return true, if successful
	 */
	@Override
	public final synchronized boolean hasName(final String name) {
		return byName.containsKey(name);
	}

	/**
	 * Filter.
	 *
	 * @param source the source
	 * @return the items of the source that are not registered
	 */
	protected final ImmutableList<T> filterRegistered(final ImmutableList<T> source) {
		if (source.isEmpty()) {
			return source;
		}
		// The membership test is by name, not identity.
		return source.filter(this::isNotRegistered);
	}

	/**
	 * Close.
	 */
	@Override
	public void close() {
		clearAll();
		super.close();
	}

	public final synchronized void putAddress(final Address3 key, final T o) {
		addressIndex.update(o, key);
	}

	@Override
	public final void forEach(Consumer<? super T> consumer) {
		// Iterates the immutable snapshot, so the consumer runs without the lock and is not
		// affected by later adds or removes.
		getSnapshot().forEach(consumer);
	}

	/**
	 * Sets the max size.
	 *
	 * @param value the new max size
	 */
	@Override
	public final synchronized void setMaxSize(final int value) {
		this.maxSize = value;
	}

	/**
	 * Sets the name.
	 *
	 * @param newName the new name
	 * @param item    the item
	 */
	@Override
	public final synchronized void renameItem(final String newName, final T item) {
		final T found = byName.get(newName);
		if (found == item) {
			byName.remove(newName);
			byName.put(item.getName(), item);
		}
	}

	/**
	 * Removes the.
	 *
	 * @param name the name
	 * @return the removed item
	 */
	protected final synchronized T removeByName(final String name) {
		final T result = byName.remove(name);
		if (result != null) {
			items.remove(result);
			addressIndex.remove(result);
			invalidateSnapshot(null);
		}
		return result;
	}

	@Override
	public final Iterator<T> iterator() {
		return getSnapshot().iterator();
	}

	@Override
	public final void updateValue(final T object, final G key, final Object value) {
		final ClientSession config = getClientSession();
		if (config != null) {
			config.getDispatcher().sendPropertySet(getItemType(), object.getLabel(), key, value);
			// With a library client, a new name is applied locally at once, while other properties
			// are only requested.
			if (key.isName()) {
				object.setName(value.toString());
			}
		} else {
			setValue(object, key, value);
		}
	}

	/**
	 * Gets the snapshot.
	 *
	 * @return the snapshot
	 */
	@Override
	public final synchronized ImmutableList<T> getSnapshot() {
		if (snapshot == null) {
			snapshot = ImmutableList.copyOfIndexed(items);
		}
		return snapshot;
	}

	public final boolean isActive() {
		return getClientSession() != null;
	}

	@Override
	public final synchronized int size() {
		return items.size();
	}
}
