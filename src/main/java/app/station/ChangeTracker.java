/*
 * Remembers each item's element id and address and reports whether they changed since the last
 * call; access is synchronized on the tracker.
 */
package app.station;

import app.collect.immutable.MapFactory;
import app.layout.model2.ElementId;
import app.layout.model2.RouteView;
import app.layout.model2.Vehicle;

import java.util.Map;

/** Tracks changes of the element id and address of items. */
public final class ChangeTracker {

	static class Entry {
		private ElementId address;
		private int version;

		public Entry(RouteView item) {
			address = item.getElementId();
			version = item.getAddress();
		}

		/**
		 * Compares addresses by value and element ids with sameValue; on a difference it stores
		 * the new pair, so an identical next call returns false.
		 */
		public boolean update(RouteView item) {
			boolean wasChanged;
			ElementId computedAddress = item.getElementId();
			int computedVersion = item.getAddress();
			if (wasChanged = (version != computedVersion || !address.sameValue(computedAddress))) {
				version = computedVersion;
				address = computedAddress;
			}
			return wasChanged;
		}
	}

	private final Map<Vehicle, Entry> entries = MapFactory.newHashMap();

	public synchronized void clear() {
		entries.clear();
	}

	/**
	 * The first tracked call records the item and counts as a change; track false drops the entry
	 * and returns false, also for unknown items.
	 */
	public synchronized boolean trackChange(RouteView item, boolean track) {
		Entry entry = entries.get(item);
		if (entry == null) {
			if (track) {
				entries.put(item, new Entry(item));
				return true;
			}
			return false;
		}
		if (track) {
			return entry.update(item);
		}
		entries.remove(item);
		return false;
	}
}
