/*
 * Keeps parsed items in insertion order, plus a name-keyed index used to resolve references to
 * them. The index starts empty and is filled lazily: load builds it from the ordered list on the
 * first lookup, while add and getOrCreate use it only once it holds entries. New items come from
 * create, which applies the factory and can be overridden. toView builds the final immutable list,
 * first reconciling it with the index when their sizes differ.
 */
package app.layout.xml;

import app.collect.immutable.ArrayBuilder;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.layout.model2.SortableObject;

import java.util.Map;
import java.util.function.Function;
import java.util.logging.Logger;

public class ItemCache<T extends SortableObject> {
	
	private static final Logger logger = Logger.getLogger(ItemCache.class.getName());

	private final ArrayBuilder<T> orderedItems;
	private final Map<String, T> items;
	private final Function<String, T> factory;
	
	public ItemCache(Function<String, T> factory) {
		this.factory = factory;
		this.items = MapFactory.newHashMap();
		this.orderedItems = ArrayBuilder.create();
	}
	
	private void addToIndex(T value) {
		items.put(value.getName(), value);
	}
	
	@SuppressWarnings("unchecked")
	private void appendItem(String name, SortableObject value) {
		orderedItems.add((T) value);
	}
	
	private void removeFromIndex(T value) {
		items.remove(value.getName());
	}
	
	public final void add(T item) {
		if (!items.isEmpty())
			addToIndex(item);
		orderedItems.add(item);
	}
	
	public final T getOrCreate(String name) {
		T item;
		// With an empty index, no lookup is done and the new item is not indexed.
		if (items.isEmpty()) {
			item = create(name);
		} else {
			item = items.get(name);
			if (item == null) {
				item = create(name);
				items.put(name, item);
			}
		}
		// The item is appended to the ordered list whether it was found or created.
		orderedItems.add(item);
		return item;
	}
	
	public final boolean isAbsent(String name) {
		return items.isEmpty() || !items.containsKey(name);
	}
	
	public final void clear() {
		items.clear();
		orderedItems.clear();
	}

	public void reserveCapacity(int size) {
		orderedItems.reset(size);
	}
	
	protected T create(String name) {
		return factory.apply(name);
	}
	
	public final T load(String name) {
		if (name == null)
			return null;
		if (items.isEmpty()) {
			// For an empty cache, the created item goes only into the index, not into the ordered
			// list.
			if (orderedItems.isEmpty()) {
				T item = create(name);
				items.put(name, item);
				return item;
			} else {
				// Build the name index lazily from the ordered items
				orderedItems.forEach(this::addToIndex);
			}
		}
		T item = items.get(name);
		if (item == null) {
			item = create(name);
			items.put(name, item);
		}
		return item;
	}
	
	public final T next() {
		return orderedItems.isEmpty() ? null : orderedItems.last();
	}
	
	public final ImmutableList<T> toView() {
		int count = items.size();
		// A count of 0 means no index was built, and the ordered list is used as is. Example: with
		// 3 ordered items and 5 indexed ones, the 3 are removed from the index and the remaining 2
		// are appended, giving 5.
		if (count != 0 && count != orderedItems.size()) {
			// Some items are not in the list
			logger.warning("Not all items referenced in list");
			orderedItems.forEach(this::removeFromIndex);
			items.forEach(this::appendItem);
		}
		return orderedItems.build();
	}
}
