package app.cache;

/**
 * A cache loader that acts as a source for loading images.
 */
public interface CacheLoader<T> {

	/**
	 * Loads and returns an object identified by a key.
	 *
	 * @param key       The key identifying the object
	 * @param sizeLimit The maximum size of the resulting image
	 * @return The loaded object
	 */
	T load(String key, SizeLimit sizeLimit);

}
