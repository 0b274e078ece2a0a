/*
 * List of exactly one element, which may be null; every query is answered by looking at that one
 * element. Derived lists return this when nothing changes, an empty list when the element is
 * removed or filtered out, and a new singleton when it is replaced. Iterators and list iterators
 * pass any modification attempt to rejectModification.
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

@SuppressWarnings("unchecked")
final class SingletonList<E> extends ImmutableList<E> {

	private final E element;

	SingletonList(E element) {
		this.element = element;
	}

	@Override
	protected boolean equalsList(List<?> list) {
		// Equal only to a list of size one whose element matches null-safely.
		return list.size() == 1 && Comparisons.equalObjects(element, list.get(0));
	}

	@Override
	public ImmutableList<E> filter(Predicate<? super E> pred) {
		// A null predicate keeps the element, so filter(null) returns this.
		if (pred == null || pred.test(element)) return this;
		return ImmutableList.empty();
	}

	@Override
	public <R> ImmutableList<R> filterMap(Predicate<? super E> p, Function<E, R> mapper) {
		if (p.test(element)) return ImmutableList.ofSingle(mapper.apply(element));
		return ImmutableList.empty();
	}

	@Override
	public <P> E findBy(Function<E, P> getter, P key) {
		E value = element;
		P k = getter.apply(value);
		// A null extracted key never matches, even when the searched key is null.
		return k != null && k.equals(key) ? value : null;
	}

	@Override
	public ImmutableList<E> removeElement(E item) {
		if (Comparisons.equalObjects(element, item)) {
			return ImmutableList.empty();
		}
		return this;
	}

	@Override
	public E findFirst(Predicate<? super E> pred) {
		return findAnyMatch(pred);
	}

	@Override
	public ImmutableList<E> removeAt(int i) {
		// Any index other than 0 leaves the list unchanged instead of throwing.
		if (i == 0) return ImmutableList.empty();
		return this;
	}

	@Override
	public final E getFirst() {
		return element;
	}

	@Override
	public ImmutableList<E> set2(int i, E value) {
		// A new list is built only at index 0 with a different value; set2(0, sameValue) returns
		// this.
		if (i == 0 && !Comparisons.equalObjects(element, value)) return ImmutableList.ofSingle(value);
		return this;
	}

	@Override
	public final E getLast() {
		return element;
	}

	@Override
	public int indexOf3(Object any) {
		// Uses identity, unlike indexOf, which uses equals.
		return element == any ? 0 : -1;
	}

	@Override
	public int indexWhere(Predicate<? super E> pred) {
		return pred.test(element) ? 0 : -1;
	}

	@Override
	public int indexOfRange(Object o, int start, int end) {
		// Only a range that starts at 0 and is non-empty covers the element; indexOfRange(o, 0, 0)
		// gives -1.
		return start == 0 && end > 0 && contains(o) ? 0 : -1;
	}

	@Override
	public ImmutableList<E> mapAll(UnaryOperator<E> operator) {
		E e = element;
		// A null element is never passed to the operator; a result identical to the element keeps
		// this instance.
		Object result = e != null ? operator.apply(e) : null;
		return result == element ? this : new SingletonList<>((E) result);
	}

	@Override
	public int lastIndexWhere(Predicate<? super E> pred) {
		return pred.test(element) ? 0 : -1;
	}

	@Override
	public int lastIndexWhereFrom(int from, Predicate<? super E> pred) {
		return from == 0 && pred.test(element) ? 0 : -1;
	}

	@Override
	public boolean contains(Object any) {
		return Comparisons.equalObjects(element, any);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		E e = element;
		Iterator<?> it = c.iterator();
		// True when every element of c equals the single element, so an empty c gives true.
		if (e == null) {
			while (it.hasNext()) {
				if (it.next() != null) {
					return false;
				}
			}
		} else {
			while (it.hasNext()) {
				if (!element.equals(it.next())) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public void forEach(Consumer<? super E> action) {
		action.accept(element);
	}

	@Override
	public <R> ImmutableList<R> flatMap(Function<E, ImmutableList<R>> mapper) {
		E e = element;
		// A null element yields an empty list without calling the mapper.
		return (ImmutableList<R>) (e != null ? mapper.apply(e) : ImmutableList.empty());
	}

	@Override
	public E get(int index) {
		if (index == 0) return element;
		throw new IndexOutOfBoundsException("Only index 0 allowed");
	}

	@Override
	public int hashCode() {
		E e = element;
		// Matches the List.hashCode formula for one element: 31 * 1 + hash, and 31 when the
		// element is null.
		return e != null ? 31 + e.hashCode() : 31;
	}

	@Override
	public <R> ImmutableList<R> map(Function<E, R> mapper) {
		E e = element;
		Object result = e != null ? mapper.apply(e) : null;
		// Always a new singleton, null for a null element, even when the mapper returns the same
		// object.
		return (ImmutableList<R>) new SingletonList<>(result);
	}

	@Override
	public int indexOf(Object any) {
		return contains(any) ? 0 : -1;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public Iterator<E> iterator() {
		return new Iterator<E>() {
			private int position = 0;

			@Override
			public boolean hasNext() {
				return position < 1;
			}

			@Override
			public E next() {
				// The first call moves position from 0 to 1 and returns the element; any later
				// call throws.
				if (position++ == 0) return getFirst();
				else throw new NoSuchElementException();
			}

			@Override
			public void remove() {
				rejectModification();
			}
		};
	}

	@Override
	public int countMatching(Predicate<? super E> pred) {
		return pred != null && pred.test(element) ? 1 : 0;
	}

	@Override
	public int lastIndexOf(Object any) {
		return contains(any) ? 0 : -1;
	}

	@Override
	public ListIterator<E> listIterator() {
		return listIterator(0);
	}

	@Override
	public ListIterator<E> listIterator(final int index) {
		// Position 1 lies after the element, so only 0 and 1 are valid starts.
		if (index < 0 || index > 1) throw new IndexOutOfBoundsException("Index: " + index);

		return new ListIterator<E>() {
			private int position = index;

			@Override
			public boolean hasNext() {
				return position < 1;
			}

			@Override
			public boolean hasPrevious() {
				return position > 0;
			}

			@Override
			public E next() {
				if (position++ == 0) return getFirst();
				else throw new NoSuchElementException();
			}

			@Override
			public int nextIndex() {
				return position;
			}

			@Override
			public E previous() {
				// Decrements before checking, so only a call made at position 1 returns the
				// element.
				if (--position == 0) return getFirst();
				else throw new NoSuchElementException();
			}

			@Override
			public int previousIndex() {
				return position - 1;
			}

			@Override
			public void remove() {
				rejectModification();
			}

			@Override
			public void set(E v) {
				rejectModification();
			}

			@Override
			public void add(E v) {
				rejectModification();
			}
		};
	}

	@Override
	public int indexWhereFrom(int from, Predicate<? super E> pred) {
		return from == 0 && pred.test(element) ? 0 : -1;
	}

	@Override
	public Iterator<E> reverseIterator() {
		// One element reads the same in either direction.
		return iterator();
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public Object[] toArray() {
		return new Object[]{element};
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return ArrayUtils.singletonArray(array, element);
	}

	@Override
	public String toString() {
		return "[" + element + "]";
	}

	@Override
	public E findAnyMatch(Predicate<? super E> pred) {
		E e = element;
		// null comes back both on no match and when a null element matches.
		return pred.test(e) ? e : null;
	}
}
