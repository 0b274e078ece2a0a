/*
 * Collects elements into a growable Object array and turns them into an ImmutableList or a trimmed
 * array. Appends go through add or addAll, which allocate lazily and double the array when it is
 * full. The static helpers feed Map.forEach into a private collector subclass and return its
 * toExactArray result. count marks the used prefix of elements, and every read, sort and
 * conversion looks only at that prefix. toExactArray and build may hand the backing array away,
 * after which the builder starts again from the shared empty array.
 */
package app.collect.immutable;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Basically ArrayList analog, with easy access to underlying array
 */
@SuppressWarnings("all")
public class ArrayBuilder<T> {

    public static final <E> ArrayBuilder<E> create() {
        // Capacity 0 is replaced by the default of 8 in the constructor, so the first add
        // allocates eight slots.
        return createWithCapacity(0);
    }

    public static final <E> ArrayBuilder<E> createWithCapacity(int capacity) {
        return new ArrayBuilder<>(capacity);
    }

    public static final <E> Object[] valuesOf(Map<?, E> map)
    {
        // Sizing by map.size() leaves the array exactly full, so toExactArray returns it without
        // copying: for a map of 3 entries, 3 adds fill a 3-slot array. An empty map yields the
        // shared empty array.
        ValueCollector<E> collector = new ValueCollector<E>(map.size());
        map.forEach(collector);
        return collector.toExactArray();
    }

    public static final <E> Object[] keysOf(Map<E, ?> map)
    {
        KeyCollector<E> collector = new KeyCollector<E>(map.size());
        map.forEach(collector);
        return collector.toExactArray();
    }

    public static final <K, V, R> Object[] mapValuesOf(Map<K, V> map, BiFunction<K, V, R> resolve) {
        // Each entry becomes one element through resolve, in the map's iteration order.
        MappingCollector<K, V, R> collector = new MappingCollector<>(map.size(), resolve);
        map.forEach(collector);
        return collector.toExactArray();
    }

    //region Members

    private Object[] elements;

    /**
     * Number of used slots; indexes at or above it hold null or stale references and are never
     * read.
     */
    private int count;

    /**
     * Size of the first allocation only; later growth doubles the current length instead.
     */
    private final int capacity;

    //endregion

    //region Constructor

    protected ArrayBuilder(int capacity)
    {
        this.capacity = capacity <= 0 ? 8 : capacity;
        // No array is allocated until the first add, so an unused builder holds no element
        // storage.
        this.elements = ArrayUtils.EMPTY_ARRAY;
    }

    //endregion

    //region Properties

    private void addUnchecked(T element) {
        // Skips any capacity check, so callers must make room first, as addAll does.
        elements[count++] = element;
    }

    private T get(int index) {
        return (T) elements[index];
    }

    //endregion

    //region Add and replace elements

    public final void add(T element)
    {
        final int count = this.count;
        Object[] elements = this.elements;
        final int length = elements.length;

        // There are three cases: a free slot, the first allocation, or a full array that must
        // grow.
        if (count < length) {
            // just append
            elements[count] = element;
        } else if (length == 0) {
            (this.elements = new Object[capacity])[0] = element;
            this.count = 1;
            return;
        } else {
            // grow the array
            Object[] newData = new Object[length << 1];
            System.arraycopy(elements, 0, newData, 0, count);
            newData[count] = element;
            this.elements = newData;
        }

        this.count = (count + 1);
    }

    public final void addAll(Collection<T> elements)
    {
        final int size = elements.size();
        if (size == 0) {
            return ;
        }

        // ensure capacity
        int length = this.elements.length;
        final int count = this.count;
        // The first allocation takes the larger of capacity and the incoming size.
        if (length == 0) {
            this.elements = new Object[Math.max(capacity, size)];
        } else {
            final int csize = (size + count);
            if (csize > length) {
                // grow the array
                Object[] newData = new Object[Math.max(length << 1, csize)];
                System.arraycopy(this.elements, 0, newData, 0, count);
                this.elements = newData;
            }
        }

        // add elements
        elements.forEach(el -> this.addUnchecked(el));
    }

    public final void clear()
    {
        final int count = this.count;
        // Nulls the used slots so their objects can be collected, but keeps the array for reuse.
        for (int i = 0; i < count; i++) {
            elements[i] = null;
        }
        this.count = 0;
    }

    public final void reset(int capacity) {
        // A positive capacity that differs from the current length gets a fresh array; otherwise
        // the existing array is cleared and kept.
        if (capacity > 0 && elements.length != capacity) {
            this.elements = new Object[capacity];
            this.count = 0;
        } else {
            clear();
        }
    }

    //endregion

    //region Enumeration and search

    public final boolean contains(Object element) {
        for (int i = 0, n = count; i < n; i++) {
            // Calls equals on the stored element, not on the argument.
            if (elements[i].equals(element)) {
                return true;
            }
        }
        return false;
    }

    public final T find(Predicate<? super T> predicate) {
        for (int i = 0, n = count; i < n; i++) {
            T el = get(i);
            if (predicate.test(el)) {
                return el;
            }
        }
        return null;
    }

    public final void forEach(Consumer<? super T> consumer) {
        for (int i = 0, n = count; i < n; i++) {
            consumer.accept(get(i));
        }
    }

    public final T first() {
        // Reads slot 0 without checking count, so callers should check isEmpty first.
        return get(0);
    }

    public final T last() {
        // When the builder is empty, count - 1 is -1, and the array access rejects it with an
        // exception.
        return get(count - 1);
    }

    //endregion

    //region Properties and conversion

    public final boolean isEmpty() {
        return count == 0;
    }

    public final boolean anyMatch(Predicate<? super T> predicate) {
        // A matching null element is reported as no match, because find returns null in both
        // cases.
        return find(predicate) != null;
    }

    public final int size() { return count; }

    @Override
    public final String toString()
    {
        return ArrayUtils.arrayToString(this.elements, 0, this.count);
    }

    public final void sortNatural() {
        int n = this.count;
        if (n > 1) {
            // Only the used prefix is sorted; natural ordering requires the elements to be
            // Comparable.
            Arrays.sort((T[]) this.elements, 0, n);
        }
    }

    public final void sort(Comparator<? super T> comparator) {
        int n = this.count;
        if (n > 1) {
            Arrays.sort((T[]) this.elements, 0, n, comparator);
        }
    }

    final Object[] toExactArray() {
        final int count = this.count;
        // An empty builder returns the shared empty array and keeps its own storage.
        if (count == 0) {
            return ArrayUtils.EMPTY_ARRAY;
        }

        Object[] elements = this.elements;
        if (elements.length == count) {
            // return our own array
            this.elements = ArrayUtils.EMPTY_ARRAY;
            this.count = 0;
            return elements;
        }

        // Otherwise a trimmed copy of the used prefix is returned and the builder keeps its
        // contents.
        return ArrayUtils.copyOfRange(elements, 0, count);
    }

    public final ImmutableList<T> build() {
        switch (count) {
            case 0:
                return ImmutableList.empty();

            case 1:
                return ImmutableList.ofSingle(get(0));

            default:
                // Goes through toExactArray, so this call empties an exactly full builder, while a
                // partly full one keeps its elements.
                return new RegularImmutableList<>(toExactArray());
        }
    }

    public final ImmutableList<T> buildAndClear() {
        switch (count) {
            case 0:
                return ImmutableList.empty();

            case 1:
                T item = get(0);
                // Clears the single slot by hand rather than calling clear.
                this.elements[0] = null;
                this.count = 0;
                return ImmutableList.ofSingle(item);

            default:
                Object[] array = toExactArray();
                // After a hand-over, count is already 0 and this does nothing; after a copy, it
                // nulls the old slots.
                clear();
                return new RegularImmutableList<>(array);
        }
    }

    //endregion

    //region Inner classes

    static final class ValueCollector<T> extends ArrayBuilder<T> implements BiConsumer<Object, T> {

        public ValueCollector(int capacity) {
            super(capacity);
        }

        @Override
        public void accept(Object key, T value) {
            // Ignores the key, so only values are collected.
            add(value);
        }
    }

    static final class KeyCollector<T> extends ArrayBuilder<T> implements BiConsumer<T, Object> {

        public KeyCollector(int capacity) {
            super(capacity);
        }

        @Override
        public void accept(T key, Object value) {
            // Ignores the value, so only keys are collected.
            add(key);
        }
    }

    static final class MappingCollector<K, V, T> extends ArrayBuilder<T> implements BiConsumer<K, V> {

        private final BiFunction<K, V, T> mapper;

        public MappingCollector(int capacity, BiFunction<K, V, T> mapper) {
            super(capacity);
            this.mapper = mapper;
        }

        @Override
        public void accept(K key, V value) {
            add(mapper.apply(key, value));
        }
    }

    //endregion
}
