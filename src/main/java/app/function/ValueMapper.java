package app.function;

/**
 * Simple mapping function from the type T to U.
 *
 * @param <U> The result
 * @param <T> The type to map
 */
@FunctionalInterface
public interface ValueMapper<U, T> {

	/**
	 * Maps a single value of type T to a result of type U.
	 */
	U map(T value);

}
