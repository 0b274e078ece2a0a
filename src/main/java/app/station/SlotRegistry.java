package app.station;

/**
 * Registry for keeping track of a set of values.
 *
 * @param <T>   The type of the values to store.
 */
public final class SlotRegistry<T> extends SetRegistry<T, Integer>
{
    /** A value that indicates that a value has not been found. */
    private static Integer emptyValue = -1;

    /**
     * Constructor.
     */
    public SlotRegistry()
    {
        // -1 is handed to SetRegistry as the value that means "not found".
        super(emptyValue);
    }

    /**
     * Removes all entries with a value not matching the value.
     *
     * @param predicate When a value does not match the predicate.
     * @param value     The value to accept.
     * @return  {@code true} if the item has been removed; {@code false} otherwise.
     */
    public boolean removeExcept(T predicate, int value)
    {
        // current is unboxed because value is an int, so this compares numbers, not Integer
        // identity.
        return removeIfMatch(predicate, (Integer current) -> current != value);
    }

    /**
     * Put a new value into the registry. If there was any old value it's replaced.
     *
     * @param predicate The predicate to match.
     * @param value     The value to give to the predicate.
     */
    public void store(T predicate, int value)
    {
        // Any previous value for the key is overwritten.
        replace(predicate, value);
    }
}
