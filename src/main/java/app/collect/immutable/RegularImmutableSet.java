package app.collect.immutable;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * An immutable Set containing a fixed number of elements.
 */
final class RegularImmutableSet<E> extends ImmutableSet<E> {
	/**
	 * The array may be longer than count, and only the first count slots are members.
	 */
	private final Object[] elements;

	private final int count;

	/**
	 * Creates a set backed directly by the given array.
	 *
	 * @param elements
	 *            the array whose elements are to be used as this set's elements
	 */
	RegularImmutableSet(Object[] elements) {
		// The array is shared, and its entries are taken to be distinct.
		this.elements = elements;
		count = elements.length;
	}

	/**
	 * Creates a set of the first {@code count} elements of the given array. The array is only
	 * copied if it holds at least four unused slots; otherwise it is used as it is.
	 *
	 * @param elements
	 *            the source array
	 * @param count
	 *            the index in {@code elements} of the first unwanted element
	 */
	RegularImmutableSet(Object[] elements, int count) {
		int length = elements.length;
		// Same rule as the list: the array is copied only when it has four or more unused slots.
		if(length != count && length - count >= 4) {
			Object[] newArray = new Object[count];
			System.arraycopy(elements, 0, newArray, 0, count);
			elements = newArray;
		}
		this.elements = elements;
		this.count = count;
	}

	@Override
	public ImmutableSet<E> difference(Set<? extends E> set) {
		if(set.isEmpty())
			return this;

		final int size = size();
		int uniqueCount = size, firstIndex = -1;
		E element;
		for(int i = 0; i < size; i++) {
			element = (E) elements[i];
			if(set.contains(element))
				uniqueCount--;
			else if(firstIndex < 0)
				firstIndex = i;
		}
		if(uniqueCount == 0)
			return empty();
		else if(uniqueCount == 1)
			return singleton(get(firstIndex));
		else {
			Object[] copies = new Object[uniqueCount];
			copies[0] = elements[firstIndex];
			int index = 1;
			for(int i = firstIndex + 1; i < size; i++) {
				element = (E) elements[i];
				if(!set.contains(element))
					copies[index++] = element;
			}
			return new RegularImmutableSet<>(copies, index);
		}
	}

	@Override
	public ImmutableSet<E> plus(E object) {
		final int count = this.count;
		final Object[] elements = this.elements;
		// An element already present returns this set, which keeps the members distinct.
		if(ArrayUtils.indexOf(elements, 0, count, object) >= 0)
			return this;

		// Every add copies the whole array, so building n elements by repeated plus costs on the
		// order of n² copies.
		Object[] newArray = new Object[count + 1];
		for(int i = 0; i < count; i++)
			newArray[i] = get(i);
		newArray[count] = object;

		return new RegularImmutableSet<>(newArray);
	}

	@Override
	public ImmutableSet<E> union(Set<? extends E> set) {
		// optimization for an empty argument
		if(set.isEmpty())
			return this;

		final int size = size();
		int uniqueCount = size + set.size(), index = 0;
		E element;

		int firstIndex = -1;
		for(int i = 0; i < size; i++) {
			element = (E) elements[i];
			if(set.contains(element))
				uniqueCount--;
			else if(firstIndex < 0)
				firstIndex = i;
		}
		if(uniqueCount == size)
			return this;

		Object[] copies = new Object[uniqueCount];
		if(firstIndex >= 0) {
			copies[0] = elements[firstIndex];
			index = 1;
			for(int i = firstIndex + 1; i < size; i++) {
				element = (E) elements[i];
				if(!set.contains(element))
					copies[index++] = element;
			}
		}

		Iterator<? extends E> iter = set.iterator();
		while(iter.hasNext()) {
			element = iter.next();
			copies[index++] = element;
		}

		return new RegularImmutableSet<>(copies, index);
	}

	@Override
	public final ImmutableSet<E> minus(E object) {
		final int size = size();
		// An empty set returns empty() whatever object is, null included.
		if(size == 0)
			return empty();

		final Object[] elements = this.elements;

		int index = ArrayUtils.indexOf(elements, 0, size, object);
		if(index < 0)
			return this;
		else if(size == 1)
			return empty();

		Object[] newArray = new Object[size - 1];
		for(int i = 0; i < index; i++)
			newArray[i] = get(i);

		for(int i = index + 1; i < size; i++)
			newArray[i - 1] = get(i);

		return new RegularImmutableSet<>(newArray);
	}

	@Override
	public boolean contains(Object o) {
		return indexOf(o) >= 0;
	}

	@Override
	public void forEach(Consumer<? super E> action) {
		final int size = size();
		for(int i = 0; i < size; i++)
			action.accept(get(i));
	}

	@Override
	public E get(int index) {
		return (E) elements[index];
	}

	@Override
	public E first() { // like get(0)
		return get(0);
	}

	public int indexOf(Object object) {
		Object[] elements = this.elements;
		return ArrayUtils.indexOf(elements, 0, count, object);
	}

	@Override
	public boolean isEmpty() {
		return count == 0;
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			// Size is read once, which stays valid because the set cannot change.
			private final int size = size();

			private int index = 0;

			@Override
			public boolean hasNext() {
				return index < size;
			}

			@Override
			public E next() {
				try {
					return get(index++);
				} catch(IndexOutOfBoundsException ex) {
					throw new NoSuchElementException();
				}
			}

			@Override
			public void remove() {
				throwUnsupported();
			}
		};
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public Object[] toArray() {
		// This is a fresh array of exactly count elements, so the backing array is not exposed.
		int size = count;

		Object[] copy = new Object[size];
		for(int i = 0; i < size; i++)
			copy[i] = elements[i];

		return copy;
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return ArrayUtils.copyInto(array, elements, 0, count);
	}

	@Override
	public E findAnyMatch(Predicate<? super E> predicate) {
		E element;
		final int size = size();
		for(int i = 0; i < size; i++) {
			element = get(i);
			if(predicate.test(element))
				return element;
		}
		return null;
	}
}
