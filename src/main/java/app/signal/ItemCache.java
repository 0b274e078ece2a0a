package app.signal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.layout.model2.ModeHolder;
import app.pathing.RoutePlanner;

import java.util.Map;

/**
 * A generic cache for data association
 *
 *
 * @param <K>   The type of association
 * @param <V>   The type of the item data
 */


public abstract class ItemCache<K extends ModeHolder, V extends RoutePlanner<?>>
{
	/**
	 * Guarded by this object's monitor. Every access below is synchronized, so the map itself
	 * needs no locking of its own.
	 */
	private final Map<K , V> cache = MapFactory.newHashMap();

	protected abstract V createItem(K key);

	/**
	 * Empties all data of the cache
	 *
	 * @return         The data contained in the cache
	 */

	public final synchronized ImmutableList<V> drainAll() 
	{
		// When nothing is cached, the shared empty list is returned and no copy is made.
		if (this.cache.isEmpty()) 
		{
			return ImmutableList.empty();
		}

		// The copy is taken before clear, so the returned list still holds the drained items.
		final ImmutableList<V> values = ImmutableList.copyOfMapValues(cache);

		this.cache.clear();

		return values;
	}

	/**
	 * Returns the item for the specified key
	 *
	 * @param key               The key of the item
	 * @return                  The item itself
	 */

	public final synchronized V getItem(K key) 
	{
		return this.cache.get(key);
	}

	/**
	 * Returns the item for the specified key or creates
	 * a new one - if it does not exist
	 *
	 * @param key               The key of the item
	 * @return                  The item itself
	 */

	public final synchronized V getOrCreate(K key) 
	{
		V value = this.cache.get(key);

		if (value == null) 
		{
			// The lookup and insert happen under one lock, so concurrent callers for a key get a
			// single item. createItem runs while that lock is held.
			value = this.createItem(key);

			this.cache.put(key, value);
		}
		return value;
	}

	public final synchronized V removeItem(K key) {
		return this.cache.remove(key);
	}
}
