package app.collect.immutable;

/**
 * This is an optimized implementation of map for the types
 * that implement {@link ValueLookup} interface
 *
 * @param <T> int-valued enum
 */
public final class EnumValueMap<T extends ValueLookup<T>> {

    //region Factory methods

    @SafeVarargs
    public static <V extends ValueLookup<V>> EnumValueMap<V> of(V... items) {
        // With null or no items, getOr always returns its fallback.
        return (items == null || items.length == 0) ? new EnumValueMap<V>() : new EnumValueMap<V>(items);
    }

    //endregion

    //region Members

    private final ImmutableSet<T> values;
    private final Object[] array;
    private final int offset;

    //endregion

    //region Constructors

    private EnumValueMap() {
        this.values = ImmutableSet.empty();
        this.array = new Object[0];
        this.offset = 0;
    }

    /**
     * The table spans the smallest to largest value. Values -1, 0 and 5 give 7 slots with offset
     * 1, and gaps stay null. If two items share a value, the later one takes the slot.
     */
    private EnumValueMap(T[] items) {
        // find min and max value of the enum
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;

        for (T v : items) {
            int value = v.getValue();
            if (value < min) {
                min = value;
            }
            if (value > max) {
                max = value;
            }
        }

        int offset = -min;
        Object[] array = new Object[max - min + 1];

        // build a switch-like table
        for (T item : items) {
            array[item.getValue() - min] = item;
        }

        this.values = ImmutableSet.ofUnique(items);
        this.array = array;
        this.offset = offset;
    }

    //endregion

    //region Properties

    private T valueAt(int index) {
        return (T) array[index];
    }

    public ImmutableSet<T> getValues() {
        return this.values;
    }

    public T getOr(final int key, T otherwise)
    {
        // The key is shifted by offset, so with offset 1, key 5 reads index 6. Keys outside the
        // table or landing on a gap return otherwise.
        final int index = (key + offset);
        T result = (index >= 0 && index < array.length) ? valueAt(index) : null;
        return result != null ? result : otherwise;
    }

    //endregion

    //region Object override

    @Override
    public String toString() {
        return "EnumValueMap offset=" + offset + ", values=" + values;
    }

    //endregion
}
