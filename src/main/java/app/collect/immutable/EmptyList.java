/*
 * Shared empty immutable list: every query is answered from size zero without touching any
 * element. Transformations that keep the element type return this, while map, flatMap, filterMap
 * and mapAll return the singleton retyped through instance(). Lookups give -1, null or false, and
 * positional reads throw NoSuchElementException.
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

final class EmptyList<T> extends ImmutableList<T> {
    /**
     * One raw-typed instance serves every element type; instance() returns it through an unchecked
     * conversion, which holds because no element is ever stored.
     */
    static final EmptyList EMPTY = new EmptyList();

    public static <T> EmptyList<T> instance() {
        return EMPTY;
    }

    @Override
    protected boolean equalsList(List<?> list) {
        // Any empty list equals this one, whatever its class.
        return list.isEmpty();
    }

    @Override
    public ImmutableList<T> filter(Predicate<? super T> pred) {
        return this;
    }

    @Override
    public <R> ImmutableList<R> filterMap(Predicate<? super T> filt, Function<T,R> map) {
        return instance();
    }

    @Override
    public <P> T findBy(Function<T,P> proj, P value) {
        return null;
    }

    @Override
    public final ImmutableList<T> removeElement(final T value) {
        return this;
    }

    @Override
    public T findFirst(Predicate<? super T> pred) {
        return null;
    }

    @Override
    public ImmutableList<T> removeAt(int i) {
        return this;
    }

    @Override
    public T getFirst() {
        // Empty lists have no first element, so this always throws.
        throw new NoSuchElementException("Empty collection");
    }

    @Override
    public ImmutableList<T> set2(int i, T pos) {
        // Returns this without checking i, so no index is rejected.
        return this;
    }

    @Override
    public T getLast() {
        throw new NoSuchElementException("Empty collection");
    }

    @Override
    public int indexOf3(Object obj) {
        return -1;
    }

    @Override
    public int indexWhere(Predicate<? super T> pred) {
        return -1;
    }

    @Override
    public int indexOfRange(Object obj, int startNode, int endNode) {
        return -1;
    }

    @Override
    public ImmutableList<T> mapAll(UnaryOperator<T> fn) {
        return instance();
    }

    @Override
    public int lastIndexWhere(Predicate<? super T> pred) {
        return -1;
    }

    @Override
    public int lastIndexWhereFrom(int from, Predicate<? super T> pred) {
        return -1;
    }

    @Override
    public boolean contains(Object obj) {
        return false;
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // True only when the argument is empty, because nothing is contained.
        return collection.isEmpty();
    }

    @Override
    public void forEach(Consumer<? super T> action) {}

    @Override
    public <R> ImmutableList<R> flatMap(Function<T,ImmutableList<R>> map) {
        return instance();
    }

    /**
     * Every index, including 0, throws NoSuchElementException.
     */
    @Override
    public T get(int offset) {
        throw new NoSuchElementException("Empty collection");
    }

    @Override
    public int hashCode() {
        // 1 is the value the java.util.List hash formula gives for no elements, which keeps this
        // consistent with equalsList.
        return 1;
    }

    @Override
    public <R> ImmutableList<R> map(Function<T,R> map) {
        return instance();
    }

    @Override
    public int indexOf(Object obj) {
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public Iterator<T> iterator() {
        return EmptyIterators.emptyListIterator();
    }

    @Override
    public int countMatching(Predicate<? super T> p) {
        return 0;
    }

    @Override
    public boolean anyMatch(Predicate<? super T> p) {
        return false;
    }

    @Override
    public int lastIndexOf(Object obj) {
        return -1;
    }

    @Override
    public ListIterator<T> listIterator() {
        return EmptyIterators.emptyListIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index) {
        // Position 0 is the only valid position in a list of size zero; any other index throws.
        if (index != 0) {
            throw new IndexOutOfBoundsException("Index: " + index);
        }
        return EmptyIterators.emptyListIterator();
    }

    @Override
    public int indexWhereFrom(int start, Predicate<? super T> p) {
        return -1;
    }

    @Override
    public Iterator<T> reverseIterator() {
        return EmptyIterators.emptyListIterator();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public Object[] toArray() {
        return Builders.EMPTY;
    }

    @Override
    public <T2> T2[] toArray(T2[] target) {
        // No element is written, so the given array comes back unchanged, whatever its length.
        return target;
    }

    @Override
    public String toString() {
        return "[]";
    }

    @Override
    public T findAnyMatch(Predicate<? super T> pred) {
        return null;
    }
}
