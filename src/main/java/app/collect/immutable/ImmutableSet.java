/*
 * Static factories choose the representation by distinct element count: zero gives the shared
 * empty set, one gives a single-element set, and more give a regular set over an array. The
 * mutators inherited from AbstractSet are overridden to throw, and changes are expressed through
 * the abstract plus, minus, union and difference, each returning an ImmutableSet.
 */
package app.collect.immutable;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Immutable set; every mutating method throws {@link UnsupportedOperationException}.
 */
public abstract class ImmutableSet<E> extends AbstractSet<E> implements PredicateCollection<E> {

	@SafeVarargs
	public static final <T> ImmutableSet<T> of(T... a) {
		// The returned count of distinct elements picks the representation; with one, a[0] is
		// taken as the sole element.
		int i = ArrayUtils.removeDuplicates(a);
		if (i == 0) {
			return empty();
		}
		if (i == 1) {
			return singleton(a[0]);
		}
		return new RegularImmutableSet<>(a, i);
	}

	/**
	 * Skips duplicate removal; the elements must already be distinct.
	 */
	@SafeVarargs
	public static final <T> ImmutableSet<T> ofUnique(T... another) {
		int n = another.length;
		if (n == 0) return empty();
		if (n == 1) return singleton(another[0]);
		return new RegularImmutableSet<>(another);
	}

	public static final <T> ImmutableSet<T> copyOfKeys(Map<T, ?> map) {
		// A null map is treated like an empty one.
		int i = map != null ? map.size() : 0;
		if (i == 0) return empty();
		else if (i == 1) return singleton(Collector2.lastKey(map));
		else return new RegularImmutableSet<>(ArrayBuilder.keysOf(map));
	}

	public static final <T> ImmutableSet<T> copyOf(Collection<? extends T> collection) {
		if (collection == null || collection.isEmpty()) return empty();
		// An ImmutableSet cannot change, so it is returned as is instead of being copied.
		if (collection instanceof ImmutableSet) return (ImmutableSet<T>) collection;
		int s = collection.size();
		// For a List, get(0) is used instead of creating an iterator.
		if (s == 1) return singleton(collection instanceof List ? ((List<? extends T>) collection).get(0) : collection.iterator().next());

		Object[] a = collection.toArray();
		// A Set already holds distinct elements, so its array skips duplicate removal.
		if (collection instanceof Set) {
			return new RegularImmutableSet<>(a);
		}
		int i = ArrayUtils.removeDuplicates(a);
		// Needed because the size check above counts duplicates: a list [x, x] has size 2, passes
		// the single-element test, then reduces to one distinct element here.
		if (i == 1) return singleton((T) a[0]);
		return new RegularImmutableSet<>(a, i);
	}

	public static final <T> ImmutableSet<T> copyOfSet(Set<? extends T> set) {
		if (set == null || set.isEmpty()) return empty();
		if (set.size() == 1) {
			// Unlike copyOf, an ImmutableSet argument is still copied into a new set.
			return singleton(set.iterator().next());
		}
		return new RegularImmutableSet<>(set.toArray());
	}

	public static final <T> ImmutableSet<T> empty() {
		return EmptyImmutableSet.of();
	}

	public static final <T> ImmutableSet<T> singleton(final T element) {
		return new SingleElementSet<>(element);
	}

	public abstract ImmutableSet<E> difference(Set<? extends E> set);

	public abstract ImmutableSet<E> plus(E element);

	public abstract ImmutableSet<E> union(Set<? extends E> set);

	public abstract ImmutableSet<E> minus(E element);

	@Override
	public final boolean add(E e) {
		// throwUnsupported always throws; the return only satisfies the compiler.
		throwUnsupported();
		return false;
	}

	@Override
	public final boolean addAll(Collection<? extends E> c) {
		throwUnsupported();
		return false;
	}

	@Override
	public final void clear() {
		throwUnsupported();
	}

	@Override
	public boolean anyMatch(final Predicate<? super E> predicate) {
		return ElementChecks.containsMatch(this, predicate);
	}

	@Override
	public int countMatching(final Predicate<? super E> predicate) {
		int count = 0;
		for (E element : this) {
			if (predicate.test(element)) {
				count++;
			}
		}
		return count;
	}

	public abstract E get(int n);

	public abstract E first();

	@Override
	public boolean remove(Object o) {
		throwUnsupported();
		return false;
	}

	@Override
	public final boolean removeAll(Collection<?> c) {
		throwUnsupported();
		return false;
	}

	@Override
	public final boolean retainAll(Collection<?> c) {
		throwUnsupported();
		return false;
	}

	protected final void throwUnsupported() {
		throw new UnsupportedOperationException("Immutable list");
	}
}
