/*
 * Keeps feedback ranges in an immutable list that each add replaces under the object's lock, so
 * iteration runs over a snapshot. lookupDeviceAddress turns a device id and an input into an
 * address in the shared space.
 */
package app.central;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

/**
 * S88 + S88Bus Modules and Links S88.
 */
public final class DeviceRangeList implements Iterable<DeviceRange> {
	private ImmutableList<DeviceRange> ranges;

	public DeviceRangeList() {
		this.ranges = ImmutableList.empty();
	}

	public synchronized void addRange(DeviceRange.RangeType type, int id, int offset, int inputs) {
		int base;
		// The first range starts at base 0.
		if (ranges.isEmpty()) {
			base = 0;
		} else {
			DeviceRange range = ranges.getLast();
			if (range.id == id) {
				if (range.offset == offset && range.count == inputs) {
					return; // no change
				}
				// A new report for the same device as the last range keeps that base, so its
				// addresses stay put; an identical report is ignored.
				base = range.base; // reuse base
			} else {
				int end = range.base + range.offset;
				// Example: a last range with base 0, offset 0 and count 16 gives the next device
				// base 1000, so each device gets at least 1000 addresses.
				base = end + Math.max(range.count, 1000);
			}
		}
		ranges = ranges.withAppended(new DeviceRange(type, id, base, offset, inputs));
	}

	@Override
	public void forEach(Consumer<? super DeviceRange> action) {
		getRanges().forEach(action);
	}
	
	@Override
	public Iterator<DeviceRange> iterator() {
		return getRanges().iterator();
	}

	public synchronized ImmutableList<DeviceRange> getRanges() {
		return ranges;
	}

	public int lookupDeviceAddress(int id, int address) {
		for (DeviceRange range : getRanges()) {
			if (range.id == id && range.contains(address)) {
				// The first range with this id that contains the input wins: base 1000 with input
				// 5 gives 1005, and no match gives -1.
				return range.base + address;
			}
		}
		return -1;
	}

	public boolean isEmpty() {
		return getRanges().isEmpty();
	}
	
	@Override
	public String toString() {
		return "Devices=" + ranges;
	}
}
