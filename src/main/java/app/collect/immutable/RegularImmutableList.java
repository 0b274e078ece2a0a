/*
 * Holds list elements in an object array and a count; only the first count slots belong to the
 * list, since the array may carry a few unused trailing slots. Every method reads through these
 * two fields and never writes to them, so each change such as filter, removal, set2 or mapping
 * builds a new array and wraps it in a new list. Results with no or one element go through empty()
 * and ofSingle() rather than this class, and some operations return this list itself when nothing
 * changes.
 */
package app.collect.immutable;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * An immutable {@link List} containing a fixed number of elements.
 */
final class RegularImmutableList<E> extends ImmutableList<E> {
	/**
	 * Stored without copying by the constructors, so a caller that keeps the array and writes to
	 * it later would change this list.
	 */
	private final Object[] elements;

	/**
	 * Number of slots in elements that belong to the list; methods loop to this bound rather than
	 * to elements.length.
	 */
	private final int count;

	/**
	 * Creates a list backed directly by the given array.
	 *
	 * @param elements
	 *            the array whose elements are to be used as this list's elements
	 */
	RegularImmutableList(Object[] elements) {
		this.elements = elements;
		count = elements.length;
	}

	/**
	 * Creates a list of the first {@code count} elements of the given array. The array is only
	 * copied if it holds at least four unused slots; otherwise it is used as it is.
	 *
	 * @param elements
	 *            the source array
	 * @param count
	 *            the index in {@code elements} of the first unwanted element
	 */
	RegularImmutableList(Object[] elements, int count) {
		int length = elements.length;
		// Trims only when four or more slots would be wasted: length 10 with count 5 is copied to
		// a 5-slot array, while length 7 with count 5 keeps the original array and its two spare
		// slots.
		if(length != count && length - count >= 4) {
			Object[] newArray = new Object[count];
			System.arraycopy(elements, 0, newArray, 0, count);
			elements = newArray;
		}
		this.elements = elements;
		this.count = count;
	}

	@Override
	protected boolean equalsList(List<?> object) {
		// Comparing sizes first guarantees the other iterator has an element for each call to
		// next() below.
		if(count != object.size())
			return false;

		Iterator<?> other = object.iterator();
		for(int i = 0; i < count; i++)
			if(!Comparisons.equalObjects(elements[i], other.next()))
				return false;
		return true;
	}

	@Override
	public ImmutableList<E> filter(Predicate<? super E> predicate) {
		if(predicate == null)
			return this;

		final int size = size();
		// The first pass counts matches and records the first and last matching index, so the
		// result can be sized exactly and the common cases can return early.
		int first = -1, last = -1, trueCount = 0;
		for(int i = 0; i < size; i++) {
			if(predicate.test(get(i))) {
				trueCount++;
				if(first < 0)
					first = i;
				last = i;
			}
		}

		// No match gives the empty list and all matches give this same list, so no copy is made in
		// either case.
		if(trueCount == 0)
			return empty();
		else if(trueCount == size)
			return this;
		else if(trueCount == 1)
			return ofSingle(get(first));

		// Example: elements 1 to 5 with an even test give trueCount 2, first 1 and last 3; copy
		// becomes [2, 4] and j ends at 1, so count is j + 1 = 2.
		Object[] copy = new Object[trueCount];
		copy[0] = get(first);
		int j = 1;
		// Only elements strictly between first and last are tested again, so the predicate runs
		// twice on these and must give the same answer both times.
		for(int i = first + 1; i < last; i++) {
			E element = get(i);
			if(predicate.test(element))
				copy[j++] = element;
		}
		copy[j] = get(last);

		return new RegularImmutableList<>(copy, j + 1);
	}

	@Override
	public <R> ImmutableList<R> filterMap(Predicate<? super E> predicate, Function<E, R> mapper) {
		E element;
		final int size = size();
		int first = -1, last = -1, trueCount = 0;
		for(int i = 0; i < size; i++) {
			element = get(i);
			if(predicate.test(element)) {
				trueCount++;
				if(first < 0)
					first = i;
				last = i;
			}
		}

		if(trueCount == 0)
			return empty();
		else if(trueCount == 1)
			return ofSingle(mapper.apply(get(first)));

		int index = 0;
		// When every element matches, the range scan is skipped and the mapper runs once on each
		// element in order.
		if(trueCount == size) {
			Object[] copy = new Object[size];
			for(int i = 0; i < size; i++)
				copy[i] = mapper.apply(get(i));

			return new RegularImmutableList<>(copy, size);
		}
		Object[] copy = new Object[trueCount];
		copy[index++] = mapper.apply(get(first));
		for(int i = first + 1; i < last; i++) {
			element = get(i);

			if(predicate.test(element))
				copy[index++] = mapper.apply(element);
		}
		// index ends equal to trueCount, so the new list uses the whole copy array.
		copy[index++] = mapper.apply(get(last));

		return new RegularImmutableList<>(copy, index);
	}

	@Override
	public <P> E findBy(Function<E, P> property, P value) {
		final int size = size();
		E element;
		P elementValue;
		for(int i = 0; i < size; i++) {
			element = get(i);
			elementValue = property.apply(element);
			// An element whose property is null never matches, even when value is null.
			if(elementValue != null && elementValue.equals(value))
				return element;
		}
		return null;
	}

	@Override
	public ImmutableList<E> removeElement(E object) {
		E element;
		final int size = size();
		// The scan counts matches and keeps the first matching index, which marks where the
		// unchanged prefix ends.
		int firstIndex = -1, match = 0;
		if(object == null) {
			for(int i = 0; i < size; i++) {
				element = get(i);
				if(element == null) {
					match++;
					if(firstIndex < 0)
						firstIndex = i;
				}
			}
		} else {
			for(int i = 0; i < size; i++) {
				element = get(i);
				if(object.equals(element)) {
					match++;
					if(firstIndex < 0)
						firstIndex = i;
				}
			}
		}
		if(match == 0)
			return this;
		else if(match == 1)
			return removeAt(firstIndex);
		// Remaining elements after every match is dropped; example [a, b, a, c] without a gives 4
		// - 2 = 2.
		final int count = size - match;
		if(count == 0)
			return empty();
		else if(count == 1) {
			if(object == null) {
				for(int i = 0; i < size; i++) {
					element = get(i);
					if(element != null)
						return ofSingle(element);
				}
			} else {
				for(int i = 0; i < size; i++) {
					element = get(i);
					if(!object.equals(element))
						return ofSingle(element);
				}
			}
		}

		// firstIndex is reused below as the write cursor; for [a, b, a, c] without a, b goes to
		// slot 0 and c to slot 1, leaving firstIndex at 2 as the new count.
		Object[] copy = new Object[count];
		// the elements before the first match are all kept
		System.arraycopy(elements, 0, copy, 0, firstIndex);
		if(object == null) {
			for(int i = firstIndex + 1; i < size; i++) {
				element = get(i);
				if(element != null)
					copy[firstIndex++] = element;
			}
		} else {
			for(int i = firstIndex + 1; i < size; i++) {
				element = get(i);
				if(!object.equals(element))
					copy[firstIndex++] = element;
			}
		}
		return new RegularImmutableList<>(copy, firstIndex);
	}

	@Override
	public E findFirst(Predicate<? super E> predicate) {
		final int size = size();
		E element;
		for(int i = size - 1; i >= 0; i--) { // searches from the end
			element = get(i);
			if(predicate.test(element))
				return element;
		}
		return null;
	}

	@Override
	public ImmutableList<E> removeAt(int index) {
		final int size = size();
		if(index >= size)
			return this;

		if(size == 1)
			return empty();
		else if(size == 2)
			return ofSingle(get(1 - index));
		else {
			Object[] copy = new Object[size - 1];
			for(int i = 0; i < index; i++)
				copy[i] = elements[i];
			for(int i = index + 1; i < size; i++)
				copy[i - 1] = elements[i];
			return new RegularImmutableList<>(copy, copy.length);
		}
	}

	@Override
	public E getFirst() {
		return get(0);
	}

	@Override
	public ImmutableList<E> set2(int index, E object) {
		final int size = size();
		// Unlike get, which relies on the array, this checks against count so spare trailing slots
		// cannot be written.
		if(index < 0 || index >= size)
			throw new IndexOutOfBoundsException();

		if(size == 1)
			return ofSingle(object);

		Object[] copy = new Object[size];
		for(int i = 0; i < index; i++)
			copy[i] = elements[i];
		copy[index] = object;
		for(int i = index + 1; i < size; i++)
			copy[i] = elements[i];

		return new RegularImmutableList<>(copy);
	}

	@Override
	public E getLast() {
		return get(count - 1);
	}

	@Override
	public int indexOf3(Object element) {
		return ArrayUtils.identityIndexOf(elements, 0, count, element);
	}

	@Override
	public int indexWhere(Predicate<? super E> predicate) {
		return indexWhereFrom(0, predicate);
	}

	@Override
	public int indexOfRange(Object element, int fromIndex, int toIndex) {
		int index = ArrayUtils.indexOf(elements, fromIndex, toIndex, element);
		return index < 0 ? -1 : index + fromIndex;
	}

	@Override
	public ImmutableList<E> mapAll(UnaryOperator<E> mapper) {
		final int size = count;
		// The mapper result is compared by reference, so a mapper that returns the same instances
		// leaves this list returned unchanged.
		E element, replace = null;
		int index = -1;
		for(int i = 0; i < size; i++) {
			element = get(i);
			replace = mapper.apply(element);
			if(element != replace) {
				index = i;
				break;
			}
		}

		if(index < 0)
			return this;

		Object[] copy = new Object[size];
		if(index != 0)
			System.arraycopy(elements, 0, copy, 0, index);
		// Elements before index mapped to themselves, so they are copied without calling the
		// mapper again; the mapper runs once per element overall.
		copy[index] = replace;
		for(++index; index < size; index++)
			copy[index] = mapper.apply(get(index));

		return new RegularImmutableList<>(copy);
	}

	@Override
	public int lastIndexWhere(Predicate<? super E> predicate) {
		return lastIndexWhereFrom(count - 1, predicate);
	}

	@Override
	public int lastIndexWhereFrom(int startIndex, Predicate<? super E> predicate) {
		// Walks down from startIndex to 0 and returns the highest matching index, or -1.
		for(int i = startIndex; i >= 0; i--)
			if(predicate.test(get(i)))
				return i;

		return -1;
	}

	@Override
	public boolean contains(Object object) {
		return indexOf(object) >= 0;
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		Iterator<?> iter = collection.iterator();
		while(iter.hasNext()) {
			Object element = iter.next();
			if(indexOf(element) < 0)
				return false;
		}
		return true;
	}

	@Override
	public void forEach(Consumer<? super E> action) {
		final int size = size();
		for(int i = 0; i < size; i++)
			action.accept(get(i));
	}

	@SuppressWarnings("unchecked")
	@Override
	public <R> ImmutableList<R> flatMap(final Function<E, ImmutableList<R>> mapper) {
		// Maps every element first so the sizes of all sublists are known before any copy is made.
		ImmutableList<ImmutableList<R>> mappedList = map(mapper);
		int totalSize = 0;
		int elementSize = 0; // size of the largest mapped list
		ImmutableList<R> elementValue = empty();

		Iterator<ImmutableList<R>> iter = mappedList.iterator();
		while(iter.hasNext()) {
			ImmutableList<R> list = iter.next();
			int size = list.size();
			totalSize += size;

			if(size > elementSize) {
				elementValue = list;
				elementSize = size;
			}
		}
		// If all elements come from one sublist, that sublist is returned as it is: for sizes 0, 3
		// and 0 the total is 3, equal to the largest, so the size-3 list is the result.
		if(totalSize == 0 || totalSize == elementSize)
			return elementValue;

		ArrayBuilder<R> builder = ArrayBuilder.createWithCapacity(totalSize);
		mappedList.forEach(list -> list.forEach(builder::add));
		return builder.build();
	}

	@Override
	public E get(int index) {
		return (E) elements[index];
	}

	@Override
	public int hashCode() {
		int hash = 1;
		for(int i = 0, limit = count; i < limit; i++) {
			Object value = elements[i];
			// Follows the List hashCode rule: one element with hash 5 gives 31 * 1 + 5 = 36, so
			// equal lists of other kinds hash alike.
			hash = 31 * hash + (value == null ? 0 : value.hashCode());
		}
		return hash;
	}

	@Override
	public <R> ImmutableList<R> map(Function<E, R> mapper) {
		int size = count;

		Object[] copy = new Object[size];
		for(int i = 0; i < size; i++)
			copy[i] = mapper.apply(get(i));

		return new RegularImmutableList<>(copy);
	}

	@Override
	public int indexOf(Object object) {
		return ArrayUtils.indexOf(elements, 0, count, object);
	}

	@Override
	public boolean isEmpty() {
		return count == 0;
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			// Size is read once when the iterator is made, bounding hasNext to the elements
			// present at that time.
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
				rejectModification();
			}
		};
	}

	@Override
	public int countMatching(Predicate<? super E> predicate) {
		if(predicate == null)
			return 0;

		int used = 0;
		final int size = size();
		for(int index = 0; index < size; index++)
			if(predicate.test(get(index)))
				used++;
		return used;
	}

	@Override
	public int lastIndexOf(Object object) {
		return ArrayUtils.lastIndexOf(elements, 0, count, object);
	}

	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(int index) {
		final int size = count;
		if(index < 0 || index > size)
			throw new IndexOutOfBoundsException("Index: " + index);

		return new ListIterator<E>() {
			// The cursor sits between elements: next() reads at cursor then moves forward,
			// previous() moves back first then reads, so alternating calls return the same
			// element.
			private int cursor = index;

			@Override
			public void add(E object) {
				rejectModification();
			}

			@Override
			public boolean hasNext() {
				return cursor < size;
			}

			@Override
			public boolean hasPrevious() {
				return cursor > 0;
			}

			@Override
			public E next() {
				try {
					return get(cursor++);
				} catch(IndexOutOfBoundsException ex) {
					throw new NoSuchElementException();
				}
			}

			@Override
			public int nextIndex() {
				return cursor;
			}

			@Override
			public E previous() {
				try {
					return get(--cursor);
				} catch(IndexOutOfBoundsException ex) {
					throw new NoSuchElementException();
				}
			}

			@Override
			public int previousIndex() {
				return cursor - 1;
			}

			@Override
			public void remove() {
				rejectModification();
			}

			@Override
			public void set(E object) {
				rejectModification();
			}
		};
	}

	@Override
	public int indexWhereFrom(int startIndex, Predicate<? super E> predicate) {
		int size = count;
		for(int i = startIndex; i < size; i++)
			if(predicate.test(get(i)))
				return i;
		return -1;
	}

	@Override
	public Iterator<E> reverseIterator() {
		return new Iterator<E>() {
			// Starts one past the last element and pre-decrements, so the first call to next()
			// returns the element at size - 1.
			private int index = size();

			@Override
			public boolean hasNext() {
				return index > 0;
			}

			@Override
			public E next() {
				try {
					return get(--index);
				} catch(IndexOutOfBoundsException ex) {
					throw new NoSuchElementException();
				}
			}

			@Override
			public void remove() {
				rejectModification();
			}
		};
	}

	@Override
	public int size() {
		return count;
	}

	@Override
	public Object[] toArray() {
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
	public String toString() {
		final int size = count;

		// Sizes the buffer for about eight characters per element plus brackets, which avoids
		// growth for short elements.
		StringBuilder builder = new StringBuilder(size * 8 + 4);
		builder.append('[');
		for(int i = 0; i < size; i++) {
			if(i > 0)
				builder.append(", ");
			builder.append(elements[i]);
		}

		return builder.append(']').toString();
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
