/*
 * A single shared ImmutableSet with no elements. Every membership query misses, while get, first
 * and the iterator's next throw NoSuchElementException. Set operations return this same instance
 * when the result is empty, and otherwise build the result through the ImmutableSet factories.
 */
package app.collect.immutable;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class EmptyImmutableSet<E> extends ImmutableSet<E> {

    /**
     * Raw type, so the one instance can be returned as a set of any element type by of().
     */
    static final EmptyImmutableSet INSTANCE = new EmptyImmutableSet();

    public static <T> EmptyImmutableSet<T> of() {
        return EmptyImmutableSet.INSTANCE;
    }

    private EmptyImmutableSet() {
    }

    @Override
    public E findAnyMatch(Predicate<? super E> tester) {
        return null;
    }

    @Override
    public ImmutableSet<E> difference(Set<? extends E> other) {
        // Taking anything away from an empty set leaves it empty.
        return (ImmutableSet) this;
    }

    @Override
    public ImmutableSet<E> union(Set<? extends E> other) {
        // The union is just the other set, copied through ImmutableSet.copyOfSet.
        return (ImmutableSet<E>) ImmutableSet.copyOfSet(other);
    }

    @Override
    public ImmutableSet<E> plus(E e) {
        // Adding to an empty set yields a one-element set.
        return ImmutableSet.singleton(e);
    }

    @Override
    public ImmutableSet<E> minus(E e) {
        return (ImmutableSet) this;
    }

    @Override
    public boolean contains(Object o) {
        return false;
    }

    @Override
    public void forEach(Consumer<? super E> consumer) {
    }

    @Override
    public E get(int i) {
        throw new NoSuchElementException("Empty collection");
    }

    @Override
    public E first() {
        throw new NoSuchElementException("Empty collection");
    }

    /**
     * The iterator holds no position, so one instance per set can be handed to every caller.
     */
    private final Iterator<E> iterator = new Iterator<E>() {
        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public E next() {
            throw new NoSuchElementException("Empty immutable set");
        }

        @Override
        public void remove() {
            throwUnsupported();
        }
    };

    @Override
    public Iterator<E> iterator() {
        return iterator;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Object[] toArray() {
        // A shared empty array is returned instead of allocating a new one on each call.
        return ArrayUtils.EMPTY_ARRAY;
    }

    @Override
    public <T> T[] toArray(T[] arr) {
        // With no elements to copy, arr comes back exactly as it was passed.
        return arr;
    }
}
