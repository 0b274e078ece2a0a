package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * A list wrapper that does not support in-place modifications.
 */
public abstract class ItemList<T> implements Iterable<T> {

	protected final ImmutableList<T> items;
	
	/**
	 * The list is stored as given; subclasses read it through the protected field.
	 */
	protected ItemList(ImmutableList<T> items) {
		this.items = items;
	}
	
	@Override
	public boolean equals(Object obj) {
		final boolean result;
		
		if (this == obj) {
			result = true;
		} else if (obj != null && getClass() == obj.getClass()) {
			// Requires the exact same class, so two different subclasses holding equal items are
			// still unequal.
			@SuppressWarnings("unchecked")
			var other = (ItemList<T>) obj;
			
			result = items.contentEquals(other.items);
		} else {
			result = false;
		}

		return result;
	}
	
	@Override
	public void forEach(Consumer<? super T> action) {
		items.forEach(action);
	}
	
	/** Gets the item at the specified position. */
	public T get(int index) {
		return items.get(index);
	}
	
	@Override
	public int hashCode() {
		// Hashes the items only, matching equals, which compares item contents.
		return items.hashCode();
	}
	
	public boolean isEmpty() {
		return items.isEmpty();
	}
	
	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}

	/**
	 * Returns the number of items in this list.
	 */
	public int size() {
		return items.size();
	}
	
	@Override
	public String toString() {
		return items.toString();
	}
	
}
