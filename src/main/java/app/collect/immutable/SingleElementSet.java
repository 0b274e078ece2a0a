/*
 * Set algebra for a one-element immutable set. Each operation returns this when the result is
 * unchanged, the shared empty set when the element is removed, or a RegularImmutableSet built from
 * an array when the result grows. Membership uses Comparisons.equalObjects against the single
 * element.
 */
package app.collect.immutable;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Immutable set holding exactly one element.
 */
final class SingleElementSet<E> extends ImmutableSet<E> {

    private final E element;

    SingleElementSet(E element) {
        this.element = element;
    }

    @Override
    public ImmutableSet<E> difference(Set<? extends E> set) {
        // Only the one element can be taken away, so the result is either empty or this.
        if (set.contains(element)) {
            return ImmutableSet.empty();
        }
        return this;
    }

    @Override
    public ImmutableSet<E> plus(E elem) {
        if (contains(elem)) {
            return this;
        }
        @SuppressWarnings("unchecked")
		Object[] array = { element, elem };
        return new RegularImmutableSet<>(array);
    }

    @Override
    public ImmutableSet<E> union(Set<? extends E> set) {
        // The argument already holds the element, so the union is just a copy of it.
        if (set.contains(element)) {
            return ImmutableSet.copyOfSet(set);
        }
        // No duplicate check is needed: the argument is a Set that lacks our element, so exactly
        // size + 1 slots get filled.
        int size = set.size() + 1;
        @SuppressWarnings("unchecked")
		Object[] array = new Object[size];
        array[0] = element;
        int i = 1;
        for (E e : set) {
            array[i++] = e;
        }
        return new RegularImmutableSet<>(array);
    }

    @Override
    public ImmutableSet<E> minus(E elem) {
        if (contains(elem)) {
            return ImmutableSet.empty();
        }
        return this;
    }

    @Override
    public boolean contains(Object obj) {
        return Comparisons.equalObjects(element, obj);
    }

    @Override
    public void forEach(Consumer<? super E> action) {
        action.accept(element);
    }

    @Override
    public E get(int element) {
        // Only index 0 exists; the parameter shadows the field, hence this.element below.
        if (element != 0) {
            throw new NoSuchElementException("Single collection");
        }
        return this.element;
    }

    @Override
    public E first() {
        return element;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public Iterator<E> iterator() {
        return new Iterator<E>() {
        	
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < 1;
            }

            @Override
            public E next() {
                // The post-increment lets the first call succeed and makes every later call throw,
                // matching hasNext.
                if (index++ != 0) {
                    throw new NoSuchElementException();
                }
                return first();
            }

            @Override
            public void remove() {
                throwUnsupported();
            }
        };
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public Object[] toArray() {
        return new Object[]{ element };
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return ArrayUtils.singletonArray(array, element);
    }

    @Override
    public E findAnyMatch(Predicate<? super E> predicate) {
        // Returns null when the test fails.
        return (predicate.test(element)) ? element : null;
    }
}
