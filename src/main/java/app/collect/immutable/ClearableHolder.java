/*
 * Holds a value that can later be dropped with clear. The volatile field lets other threads
 * calling get see a clear.
 */
package app.collect.immutable;

public final class ClearableHolder<T> {

    private volatile T value;

    /**
     * Both empty and emptyOf hand out the one EMPTY instance built with null. The Class argument
     * of emptyOf only fixes T.
     */
    @SuppressWarnings("unchecked")
    public static <T> ClearableHolder<T> empty() {
        return (ClearableHolder<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public static <T> ClearableHolder<T> emptyOf(Class<T> type) {
        return (ClearableHolder<T>) EMPTY;
    }

    public ClearableHolder(T value) {
        this.value = value;
    }
    public void clear() {
        value = null;
    }

    public T get() {
        return value;
    }

    /**
     * Class initialization creates this before either factory can return it.
     */
    private static final ClearableHolder<Object> EMPTY = new ClearableHolder<>(null);

}
