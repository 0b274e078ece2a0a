package app.station;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A set-like registry of keys with attached values
 * @param <T> The key type
 * @param <V> The associated value type
 */
public class SetRegistry<T, V> {

	private final Map<T, V> map;

	/**
	 * Creation
	 * @param defaultValue The value stored with newly added keys
	 */
	public SetRegistry(V defaultValue) {
		map = MapFactory.newHashMap();
		this.defaultValue = defaultValue;
	}

	/**
	 * The keys are copied under the lock, so forEachSnapshot can call the consumer without holding
	 * it.
	 */
	private synchronized ImmutableList<T> snapshot() {
		if ( map.isEmpty() ) {
			return ImmutableList.empty();
		}
		else {
			return ImmutableList.copyOfMapKeys(map);
		}
	}

	private final V defaultValue;

	/**
	 * Adds a map entry
	 * @param entry The key to insert
	 * @return True if already added
	 */
	public final synchronized boolean add(T entry) {
		// This returns true only when the key already had a non-null value, so with a null default
		// it always returns false.
		return map.put(entry,defaultValue) != null;
	}

	/**
	 * Checks a mapping entry, if it exists, against the given predicate.
	 * On a match, a value other than the default value is reset to the default value.
	 * @param key The key to look for
	 * @param predicate The test for the stored value
	 * @return True if the entry matched
	 */
	protected final synchronized boolean removeIfMatch(T key, Predicate<V> predicate) {
		V oldValue = map.get(key);
		// A null stored value counts as absent. The entry is reset rather than deleted.
		if ( oldValue != null && predicate.test(oldValue) ) {
			// This compares by identity, so an equal but distinct value is still replaced by the
			// default.
			if ( oldValue != defaultValue ) {
				map.put(key,defaultValue);
			}
			return true;
		}
		return false;
	}

	/**
	 * Calls the consumer with all stored entries, and clears the map
	 * @param consumer The consumer to receive all tracked entries
	 */
	public final synchronized void drainTo(Consumer<T> consumer) {
		// The consumer runs while the lock is held. If it throws, the map is not cleared.
		if ( !map.isEmpty() ) {
			for ( T key: map.keySet() ) {
				consumer.accept(key);
			}
			map.clear();
		}
	}

	/**
	 * Processes the list of tracked entries, for a copy of the list, to guard against concurrency
	 * @param eventNotifier The notifier for all entries
	 */
	public void forEachSnapshot(Consumer<T> eventNotifier) {
		// Keys added or removed during the iteration are not seen by this pass.
		snapshot().forEach(eventNotifier);
	}

	/**
	 * Tells whether a key is tracked.
	 * @param entry The key to look for
	 * @return True if the key is stored
	 */
	public final synchronized boolean contains(T entry) {
		return map.containsKey(entry);
	}

	/**
	 * Removes a mapping entry if it exists.
	 * @param entry The value to remove
	 * @return True if removed
	 */
	public final synchronized boolean remove(T entry) {
		return map.remove(entry) != null;
	}

	/**
	 * Sets the entry value, if key is already set up
	 * @param key   The key to look for
	 * @param value The new value to store
	 */
	public final synchronized void replace(T key, V value) {
		// A key that is not present is never added.
		if ( map.containsKey(key) ) {
			map.put(key, value);
		}
	}
}
