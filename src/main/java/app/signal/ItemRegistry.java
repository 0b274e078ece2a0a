/*
 * Keeps a map from keys to ToggleSubject objects, with every method synchronized on the registry
 * so each call sees and changes the map as one step. drainEntries copies all values and empties
 * the map under the same lock, so no entry put in between can be lost or returned twice.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.MapFactory;
import app.layout.model2.ToggleSubject;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public final class ItemRegistry<T> {

	private final Map<T, ToggleSubject> entries = MapFactory.newHashMap();
	
	/**
	 * Copy first, then clear, both under the lock. The returned list holds the values in the map's
	 * own iteration order.
	 */
	public synchronized ImmutableList<ToggleSubject> drainEntries() {
		ImmutableList<ToggleSubject> drained = ImmutableList.copyOfMapValues(this.entries);
		this.entries.clear();
		return drained;
	}

	public synchronized boolean hasEntry(T key) {
		return this.entries.containsKey(key);
	}

	/**
	 * Returns the subject that was replaced under this key, as Map.put does.
	 */
	public synchronized ToggleSubject putEntry(T key, ToggleSubject subject) {
		return this.entries.put(key, subject);
	}

	public synchronized ToggleSubject removeEntry(T key) {
		return this.entries.remove(key);
	}

	/**
	 * Compares values by identity (!=), not equals, and removes only the first matching entry
	 * found. Returns false when nothing matches, which includes an empty map.
	 */
	public synchronized boolean removeByValue(ToggleSubject subject) {
		Iterator<Entry<T, ToggleSubject>> iterator = this.entries.entrySet().iterator();

		Entry<T, ToggleSubject> entry;
		do {
			if(!iterator.hasNext()) {
				return false;
			}

			entry = iterator.next();
		} while(entry.getValue() != subject);

		this.entries.remove(entry.getKey());
		return true;
	}

	public synchronized int size() {
		return this.entries.size();
	}
}
