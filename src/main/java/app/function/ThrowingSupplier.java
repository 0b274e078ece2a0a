package app.function;

/**
 * A supplier parameterized with an exception type.
 * 
 * @param <T> The type to supply
 * @param <X> The exception type
 */
@FunctionalInterface
public interface ThrowingSupplier<T, X extends Throwable> {

	/**
	 * Supplies a value of type T on each call.
	 */
	T get() throws X;

}
