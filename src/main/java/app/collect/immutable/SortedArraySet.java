package app.collect.immutable;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * A set whose elements are kept sorted in a {@link ListDeque}; lookups and insertions use binary search.
 */
@SuppressWarnings("unchecked")
public final class SortedArraySet<E extends Comparable<E>> extends AbstractSet<E> {

	private final ListDeque<E> delegate;

	private SortedArraySet(int capacity) {
		this.delegate = ListDeque.withCapacity(capacity);
	}

	/**
	 * Starts with capacity 0 and grows as elements are added.
	 */
	public static <T extends Comparable<T>> SortedArraySet<T> create() {
		return new SortedArraySet<>(0);
	}

	@Override
	public boolean add(E element) {
		int i = indexOf(element);
		boolean flag = true;
		if (i < 0) {
			// Decodes the insertion point; for example, i = -3 inserts at 2.
			delegate.add(-i - 1, element);
		} else {
			// An element that compares as 0 replaces the stored one in place.
			Comparable<E> old = delegate.set(i, element);
			flag = old == null || !old.equals(element);
		}
		return flag;
	}

	/**
	 * Returns the index of the given element or it's negated insertion point index for use with {@link ListDeque#add(int, Object)}.
	 */
	public int indexOf(E element) {
		return delegate.binarySearch(element, Comparable::compareTo);
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		return delegate.iterator();
	}

	@Override
	public int size() {
		return delegate.size();
	}

	@Override
	public Object[] toArray() {
		return delegate.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return delegate.toArray(a);
	}

}
