/*
 * Base class for immutable random-access lists. Most static factories turn maps, arrays,
 * collections, enum constants or ListDeque ranges into the shared empty list for zero elements, a
 * SingletonList for one element and a RegularImmutableList over an array otherwise. Operations
 * that yield a changed list copy elements through size and get into a new array and wrap it, and
 * they return this when the result would be the same. Elementwise comparisons use
 * Comparisons.equalObjects. Subclasses supply lookup, mapping, filtering and equality through the
 * abstract methods.
 */
package app.collect.immutable;

import app.function.ThrowingSupplier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public abstract class ImmutableList<E> extends ImmutableCollection<E> implements List<E>, RandomAccess {

    /**
     * A null map is treated as empty. With one entry, Collector2.lastValue supplies its only
     * value.
     */
    public static final <T> ImmutableList<T> copyOfMapValues(Map<?, T> m) {
        int sz = m != null ? m.size() : 0;
        if (sz == 0) {
            return empty();
        } else if (sz == 1) {
            return ofSingle(Collector2.lastValue(m));
        } else {
            return new RegularImmutableList(ArrayBuilder.valuesOf(m));
        }
    }

    /**
     * A null or empty array gives the shared empty list. A one-element array gives a SingletonList
     * of from[0].
     */
    public static final <T> ImmutableList<T> copyOfArray(T[] from) {
        int fromLen = from != null ? from.length : 0;
        if (fromLen == 0) {
            return ImmutableList.empty();
        } else if (fromLen == 1) {
            return ofSingle(from[0]);
        } else {
            return new RegularImmutableList(from);
        }
    }

    /**
     * Maps every element of from and drops results that are null.
     */
    public static final <R, T> ImmutableList<R> mapArrayNonNull(T[] from, Function<T, R> mapTo) {
        return mapArrayPrefixNonNull(from, from.length, mapTo);
    }

    /**
     * Only the first length elements of from are mapped, so length must not exceed from.length.
     * For example, mapping [a, b, c] where b maps to null gives [A, C].
     */
    public static final <R, T> ImmutableList<R> mapArrayPrefixNonNull(T[] from, int length, Function<T, R> mapTo) {
        if (length == 0) {
            return empty();
        } else if (length == 1) {
            R res = mapTo.apply(from[0]);
            return res == null ? empty() : ofSingle(res);
        }
        // The array is sized for the case where no result is null. Only the first actual slots are
        // used, and the two-argument constructor is told that count.
        R[] nue = (R[]) new Object[length];
        int actual = 0;
        for (int i = 0; i < length; i++) {
            if (mapTo.apply(from[i]) != null) {
                nue[actual] = mapTo.apply(from[i]);
                actual++;
            }
        }
        // Two or more results keep the array. Exactly one result becomes a singleton, and zero
        // results give the empty list.
        if (actual > 1) {
            return new RegularImmutableList(nue, actual);
        } else if (actual == 1) {
            return ofSingle(nue[0]);
        }
        return empty();
    }

    /**
     * Same pattern as mapArrayPrefixNonNull but walks a Collection. The one-element case goes
     * through firstElement, which avoids an iterator for lists.
     */
    public static final <R, T> ImmutableList<R> mapCollectionNonNull(Collection<T> coll, Function<T, R> mapTo) {
        int sz = coll.size();
        if (sz == 0) {
            return empty();
        } else if (sz == 1) {
            R res = mapTo.apply(firstElement(coll));
            return res == null ? empty() : ofSingle(res);
        }
        // Sized from coll.size() taken before the loop. count tracks how many non-null results
        // were stored.
        R[] result = (R[]) new Object[sz];
        int count = 0;
        for (T t : coll) {
            R res = mapTo.apply(t);
            if (res != null) {
                result[count++] = res;
            }
        }
        if (count > 1) {
            return new RegularImmutableList(result, count);
        } else if (count == 1) {
            return ofSingle(result[0]);
        } else {
            return empty();
        }
    }

    @SuppressWarnings("unchecked")
    public static final <T> ImmutableList<T> generateNonNull(int size, IntFunction<T> gen) {
        if (size == 0) {
            return empty();
        } else if (size == 1) {
            T res = gen.apply(0);
            return res == null ? empty() : ofSingle(res);
        }
        Object[] arr = new Object[size];
        int count = 0;
        for (int i = 0; i < size; i++) {
            Object o = gen.apply(i);
            if (o != null) {
                arr[count++] = o;
            }
        }
        if (count > 1) {
            return new RegularImmutableList(arr, count);
        } else if (count == 1) {
            return ofSingle((T) arr[0]);
        }
        return empty();
    }

    @SuppressWarnings("unchecked")
    public static final <T, X extends Throwable> ImmutableList<T> generateFailable(int size, ThrowingSupplier<T, X> supp) throws X {
        if (size == 0) {
            return empty();
        } else if (size == 1) {
            T res = supp.get();
            return res == null ? empty() : ofSingle(res);
        }
        Object[] o = new Object[size];
        int count = 0;
        for (int i = 0; i < size; i++) {
            Object res = supp.get();
            if (res != null) {
                o[count++] = res;
            }
        }
        if (count > 1) {
            return new RegularImmutableList(o, count);
        } else if (count == 1) {
            return ofSingle((T) o[0]);
        }
        return empty();
    }

    /**
     * mapTo receives each key together with its value. A single entry goes through
     * Collector2.mapToLast.
     */
    public static final <K, V, T> ImmutableList<T> copyOfMapEntries(Map<K, V> m, BiFunction<K, V, T> mapTo) {
        int sz = m != null ? m.size() : 0;
        if (sz == 0) {
            return empty();
        } else if (sz == 1) {
            return ofSingle(Collector2.mapToLast(m, mapTo));
        }
        return new RegularImmutableList(ArrayBuilder.mapValuesOf(m, mapTo));
    }

    public static final <T> ImmutableList<T> copyOfMapKeys(Map<T, ?> m) {
        int sz = m != null ? m.size() : 0;
        if (sz == 0) {
            return empty();
        } else if (sz == 1) {
            return ofSingle(Collector2.lastKey(m));
        }
        return new RegularImmutableList(ArrayBuilder.keysOf(m));
    }

    /**
     * Emptiness is tested before the ImmutableList check, so an empty immutable input gives the
     * shared empty list. A non-empty ImmutableList is returned itself, because it cannot change.
     */
    public static final <T> ImmutableList<T> copyOfCollection(Collection<? extends T> from) {
        if (from == null || from.isEmpty()) {
            return empty();
        }
        if (from instanceof ImmutableList<?>) {
            @SuppressWarnings("unchecked")
            ImmutableList<T> imm = (ImmutableList<T>) from;
            return imm;
        } else if (from.size() == 1) {
            return ofSingle(firstElement(from));
        }
        return new RegularImmutableList(from.toArray());
    }

    /**
     * Lists use get(0). Any other collection takes the first element from its iterator.
     */
    private static <T> T firstElement(Collection<T> c) {
        if (c instanceof List<?>) {
            return ((List<T>) c).get(0);
        }
        return c.iterator().next();
    }

    /**
     * getEnumConstants gives null when type is not an enum class, and that case is treated as
     * empty.
     */
    public static final <T extends Enum<T>> ImmutableList<T> copyOfEnum(Class<T> type) {
        T[] vals = type.getEnumConstants();
        int len = vals != null ? vals.length : 0;
        if (len == 0) {
            return empty();
        } else if (len == 1) {
            return ofSingle(vals[0]);
        }
        return new RegularImmutableList(vals);
    }

    /**
     * Same decisions as copyOfCollection, except that the one-element case reads from.get(0).
     */
    public static final <T> ImmutableList<T> copyOf(List<? extends T> from) {
        int sz = from != null ? from.size() : 0;
        if (sz == 0) {
            return empty();
        } else if (from instanceof ImmutableList<?>) {
            @SuppressWarnings("unchecked")
            ImmutableList<T> imm = (ImmutableList<T>) from;
            return imm;
        } else if (sz == 1) {
            return ofSingle(from.get(0));
        }
        return new RegularImmutableList(from.toArray());
    }

    public static final <T> ImmutableList<T> ofSingle(T val) {
        return new SingletonList(val);
    }

    public static final <T> ImmutableList<T> empty() {
        return EmptyList.instance();
    }

    /**
     * Unlike the copy factories, these always build a RegularImmutableList over a new array,
     * whatever the element values are.
     */
    public static final <T> ImmutableList<T> of2(T el, T el2) {
        @SuppressWarnings("unchecked")
        T[] arr = (T[]) new Object[]{el, el2};
        return new RegularImmutableList(arr);
    }

    public static final <T> ImmutableList<T> of3(T el, T el2, T el3) {
        @SuppressWarnings("unchecked")
        T[] arr = (T[]) new Object[]{el, el2, el3};
        return new RegularImmutableList(arr);
    }

    public static final <T> ImmutableList<T> of4(T el, T el2, T el3, T el4) {
        @SuppressWarnings("unchecked")
        T[] arr = (T[]) new Object[]{el, el2, el3, el4};
        return new RegularImmutableList(arr);
    }

    public static final <T> ImmutableList<T> of5(T el, T el2, T el3, T el4, T el5) {
        @SuppressWarnings("unchecked")
        T[] arr = (T[]) new Object[]{el, el2, el3, el4, el5};
        return new RegularImmutableList(arr);
    }

    public static final <T> ImmutableList<T> of6(T el, T el2, T el3, T el4, T el5, T el6) {
        @SuppressWarnings("unchecked")
        T[] arr = (T[]) new Object[]{el, el2, el3, el4, el5, el6};
        return new RegularImmutableList(arr);
    }

    public static final <T> ImmutableList<T> of8(T el, T el2, T el3, T el4, T el5, T el6, T el7, T el8) {
        @SuppressWarnings("unchecked")
        T[] arr = (T[]) new Object[]{el, el2, el3, el4, el5, el6, el7, el8};
        return new RegularImmutableList(arr);
    }

    /**
     * The full range returns this. Otherwise the list copies len = toIndex - fromIndex elements,
     * so subList(1, 4) on five elements copies get(1), get(2) and get(3).
     */
    @Override
    public final ImmutableList<E> subList(int fromIndex, int toIndex) {
        if (fromIndex == 0 && toIndex == size()) {
            return this;
        }
        int len = toIndex - fromIndex;
        if (len == 0) {
            return empty();
        } else if (len == 1) {
            return ofSingle(get(fromIndex));
        }
        Object[] objs = new Object[len];
        for (int i = 0; i < len; i++) {
            objs[i] = get(i + fromIndex);
        }
        return new RegularImmutableList(objs);
    }

    /**
     * An amount at or above size returns this. For example, take(2) on [a, b, c, d] copies a and b
     * into a new list.
     */
    public final ImmutableList<E> take(int amount) {
        if (amount >= size()) {
            return this;
        } else if (amount == 0) {
            return empty();
        } else if (amount == 1) {
            return ofSingle(get(0));
        }
        Object[] objs = new Object[amount];
        for (int i = 0; i < amount; i++) {
            objs[i] = get(i);
        }
        return new RegularImmutableList(objs);
    }

    /**
     * left is the number of elements after the skipped prefix. On five elements, skip(3) gives
     * [e3, e4], skip(4) gives a singleton of get(4), and skip(5) or more gives the empty list.
     */
    public final ImmutableList<E> skip(int amount) {
        if (amount <= 0) {
            return this;
        }
        int left = size() - amount;
        if (left <= 0) {
            return empty();
        } else if (left == 1) {
            return ofSingle(get(amount));
        }
        Object[] objs = new Object[left];
        for (int i = 0; i < left; i++) {
            objs[i] = get(i + amount);
        }
        return new RegularImmutableList(objs);
    }

    /**
     * A null deque counts as empty. Two or more elements are taken from the deque's toArray.
     */
    public static final <T> ImmutableList<T> copyOfIndexed(ListDeque<? extends T> fromThis) {
        int sz = fromThis != null ? fromThis.size() : 0;
        if (sz == 0) {
            return empty();
        } else if (sz == 1) {
            return ofSingle(fromThis.getAt(0));
        }
        return new RegularImmutableList(fromThis.toArray());
    }

    /**
     * Copies len elements of the deque starting at start. A range of two or more comes from
     * copyRange.
     */
    public static final <T> ImmutableList<T> copyOfRange(ListDeque<? extends T> fromThis, int start, int len) {
        if (len == 0) {
            return empty();
        } else if (len == 1) {
            return ofSingle(fromThis.getAt(start));
        }
        return new RegularImmutableList(fromThis.copyRange(start, len));
    }

    public abstract ImmutableList<E> filter(Predicate<? super E> predicate);

    public abstract <R> ImmutableList<R> filterMap(Predicate<? super E> pr, Function<E, R> c);

    public abstract int indexOf3(Object o);

    public abstract E findFirst(Predicate<? super E> pred);

    public abstract ImmutableList<E> removeElement(E obj);

    public abstract ImmutableList<E> removeAt(int ix);

    /**
     * Delegates to removeAt, so an empty list fails however removeAt handles index 0.
     */
    public final ImmutableList<E> removeFirst() {
        return removeAt(0);
    }

    public abstract ImmutableList<E> set2(int index, E o);

    public abstract E getLast();

    /**
     * Like getLast, this throws on an empty list.
     */
    public final E last() {
        return get(size() - 1);
    }

    public abstract int indexWhere(Predicate<? super E> pred);

    public abstract int indexWhereFrom(int start, Predicate<? super E> pred);

    public abstract int indexOfRange(Object o, int start, int len);

    public abstract E getFirst();

    public abstract ImmutableList<E> mapAll(UnaryOperator<E> mapTo);

    public abstract int lastIndexWhere(Predicate<? super E> pred);

    public abstract int lastIndexWhereFrom(int start, Predicate<? super E> pred);

    public abstract Iterator<E> reverseIterator();

    /**
     * Since the sizes must be equal, this tests whether the whole list reversed equals other. For
     * example, [1, 2, 3] matches [3, 2, 1] by comparing get(2 - i) with other.get(i).
     */
    public final boolean endsWithReversed(ImmutableList<E> other) {
        int sz = size();
        if (sz != other.size()) {
            return false;
        }
        int last = sz - 1;
        E thisElement;
        E otherElement;
        for (int i = 0; i < sz; i++) {
            thisElement = get(last - i);
            otherElement = other.get(i);
            if (!Comparisons.equalObjects(thisElement, otherElement)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty prefix always matches. Elements are compared one by one with
     * Comparisons.equalObjects.
     */
    public final boolean startsWith(ImmutableList<E> other) {
        int sz = other.size();
        if (sz == 0) {
            return true;
        } else if (sz > size()) {
            return false;
        }
        E thisElement;
        E otherElement;
        for (int i = 0; i < sz; i++) {
            thisElement = get(i);
            otherElement = other.get(i);
            if (!Comparisons.equalObjects(thisElement, otherElement)) {
                return false;
            }
        }
        return true;
    }

    public final boolean endsWith(ImmutableList<E> other) {
        int sz = other.size();
        if (sz == 0) {
            return true;
        } else if (sz > size()) {
            return false;
        }
        E thisElement;
        E otherElement;
        // base is where the suffix would begin. A list of size 5 checked against other of size 2
        // compares get(3) and get(4).
        int base = size() - sz;
        for (int i = 0; i < sz; i++) {
            thisElement = get(base + i);
            otherElement = other.get(i);
            if (!Comparisons.equalObjects(thisElement, otherElement)) {
                return false;
            }
        }
        return true;
    }

    public final ImmutableList<E> withAppended(E nue) {
        return append(nue);
    }

    /**
     * The identity check comes first. After that the sizes must match before any element is
     * compared.
     */
    public final boolean contentEquals(ImmutableList<E> other) {
        int sz = size();
        if (this == other) {
            return true;
        } else if (sz != other.size()) {
            return false;
        }
        E thisElement;
        E otherElement;
        for (int i = 0; i < sz; i++) {
            thisElement = get(i);
            otherElement = other.get(i);
            if (!Comparisons.equalObjects(thisElement, otherElement)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty other returns this. An empty this defers to copyOfCollection, which may return
     * other itself if it is an ImmutableList.
     */
    public final ImmutableList<E> appendAll(Collection<? extends E> other) {
        if (other.size() == 0) {
            return this;
        }
        int sz = size();
        if (sz == 0) {
            return copyOfCollection(other);
        }
        Object[] nue = new Object[size() + other.size()];
        for (int i = 0; i < sz; i++) {
            nue[i] = get(i);
        }
        // Elements of other fill the slots from sz onward, in other's iteration order.
        int pos = sz;
        for (E e : other) {
            nue[pos++] = e;
        }
        return new RegularImmutableList(nue);
    }

    protected abstract boolean equalsList(List<?> o);

    /**
     * Any List, mutable or not, is compared through equalsList, while objects that are not lists
     * are never equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (obj instanceof List<?>) {
            return equalsList((List<?>) obj);
        } else {
            return false;
        }
    }

    /**
     * Declared abstract so that each subclass must give a hash consistent with its equalsList.
     */
    public abstract int hashCode();

    public abstract <R> ImmutableList<R> map(Function<E, R> mapTo);

    public abstract <R> ImmutableList<R> flatMap(Function<E, ImmutableList<R>> mapTo);

    public abstract <P> E findBy(Function<E, P> keyFunction, P key);

    /**
     * Lists shorter than two come back unchanged. Otherwise a toArray copy is shuffled by
     * ArrayUtils.shuffle and wrapped.
     */
    public final ImmutableList<E> shuffled() {
        if (size() < 2) {
            return this;
        }
        Object[] obj = toArray();
        ArrayUtils.shuffle(obj);
        return new RegularImmutableList(obj);
    }

    public final ImmutableList<E> sortedWith(Comparator<? super E> comp) {
        if (size() < 2) {
            return this;
        }
        Object[] obj = toArray();
        // Arrays.sort on objects keeps tied elements in input order, so shuffling first leaves
        // elements the comparator ties in random relative order.
        ArrayUtils.shuffle(obj);
        Arrays.sort((E[]) obj, comp);
        return new RegularImmutableList(obj);
    }

    public final ImmutableList<E> sortedWithUnstable(Comparator<? super E> comp) {
        if (size() < 2) {
            return this;
        }
        Object[] obj = toArray();
        // No shuffle is done here, so Arrays.sort keeps elements that compare equal in their
        // current order.
        Arrays.sort((E[]) obj, comp);
        return new RegularImmutableList(obj);
    }

    /**
     * Copies the elements one slot to the right behind the new head, so prepending x to [a, b]
     * gives [x, a, b].
     */
    public final ImmutableList<E> prepend(E nue) {
        int len = size();
        if (len == 0) {
            return ofSingle(nue);
        }
        Object[] objs = new Object[len + 1];
        objs[0] = nue;
        for (int i = 0; i < len; i++) {
            objs[i + 1] = get(i);
        }
        return new RegularImmutableList(objs);
    }

    public final ImmutableList<E> append(E nue) {
        int len = size();
        if (len == 0) {
            return ofSingle(nue);
        }
        Object[] objs = new Object[len + 1];
        for (int i = 0; i < len; i++) {
            objs[i] = get(i);
        }
        objs[len] = nue;
        return new RegularImmutableList(objs);
    }

    public final ImmutableList<E> addAt(int index, E nue) {
        int len = size();
        // Bounds are checked before the empty shortcut, so on an empty list only index 0 is
        // accepted.
        if (index < 0 || index > len) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return ofSingle(nue);
        }
        // The elements before index keep their slots, and the rest shift up by one. For example,
        // [a, b, c] with addAt(1, x) gives [a, x, b, c].
        Object[] objs = new Object[len + 1];
        for (int i = 0; i < index; i++) {
            objs[i] = get(i);
        }
        objs[index] = nue;
        for (int i = index; i < len; i++) {
            objs[i + 1] = get(i);
        }
        return new RegularImmutableList(objs);
    }
}
