/*
 * Static entry points that obtain ListDeque builders from its factories, plus a shared zero-length
 * array.
 */
package app.collect.immutable;

public final class Builders {

    public static <T> ListDeque<T> createBuilder() {
        return ListDeque.empty();
    }

    public static <T> ListDeque<T> createBuilderWithCapacity(int capacity) {
        return ListDeque.withCapacity(capacity);
    }

    static final Object[] EMPTY = new Object[0];
}
