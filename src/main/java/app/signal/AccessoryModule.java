/*
 * Keeps, for a fixed run of accessory addresses, two lists of blocks per address: even slots for
 * RED and odd slots for GREEN. addAccessory and removeAccessory map an address number to its slot
 * pair, add or drop the block under the object lock, and call publishStart only when a list
 * actually changed; getItem reads a slot by state.
 */
package app.signal;

import app.layout.model2.AccessoryState3;
import app.layout.model2.Address4;
import app.layout.model2.Block;
import app.layout.model2.ChainNode;
import app.layout.model2.RouteList;

public final class AccessoryModule extends SignalBase {

	private final int minAddress;
	private final int maxAddress;
	/**
	 * Holds count << 1 entries; a null entry means no block is registered for that address and
	 * state.
	 */
	private final RouteList[] slots;

	public AccessoryModule(RailEventListener box, final int minAddress, final int maxAddress, final int count) {
		super(box);
		this.minAddress = minAddress;
		this.maxAddress = maxAddress;
		this.slots = new RouteList[count << 1];
	}

	private synchronized boolean tryAddFirst(final Block item, final int index) {
		final RouteList old = slots[index];
		final boolean changed = old == null || !old.containsItem(item);
		if (changed) {
			// Prepends a new node in front of the old list, keeping earlier entries behind it.
			slots[index] = new RouteList(item, old);
		}
		return changed;
	}

	private synchronized boolean tryRemove(final Block item, final int index) {
		boolean changed = false;
		final ChainNode old = slots[index];
		if (old != null) {
			final RouteList updated = (RouteList) old.removeItem(item);
			// A different node back from removeItem means the block was present; the same node
			// means nothing changed.
			if (updated != old) {
				slots[index] = updated;
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public int getMinAddress() {
		return minAddress;
	}

	@Override
	public int getMaxAddress() {
		return maxAddress;
	}

	@Override
	public int getCount() {
		return slots.length >>> 1;
	}

	@Override
	public RouteList getItem(final int index, final AccessoryState3 direction) {
		// Address index 3 maps to slot 6 for RED and slot 7 for GREEN.
		final int result = index << 1;
		synchronized (this) {
			RouteList item;
			switch (direction) {
				case GREEN:
					item = slots[result + 1];
					break;
				case RED:
					item = slots[result];
					break;
				case BOTH:
					// BOTH prefers the RED list and falls back to GREEN only when RED is empty.
					item = slots[result];
					if (item == null)
						item = slots[result + 1];
					break;
				default:
					item = null;
					break;
			}
			return item;
		}
	}

	public void addAccessory(final Block item, final Address4 address) {
		// The offset is taken from maxAddress; with maxAddress 100 and count 8, number 103 gives
		// index 3, and numbers outside 100–107 are ignored.
		final int index = address.getNumber() - getMaxAddress();
		boolean changed = false;
		if (index >= 0 && index < getCount()) {
			final AccessoryState3 direction = address.getDirection();
			final int baseIndex = index << 1;
			// The helpers are synchronized as well; the lock is reentrant, so holding it here
			// makes the BOTH case update both slots as one step.
			synchronized (this) {
				if (direction.isBoth()) {
					changed |= tryAddFirst(item, baseIndex);
					changed |= tryAddFirst(item, baseIndex + 1);
				} else if (direction.isGreen()) {
					changed |= tryAddFirst(item, baseIndex + 1);
				} else if (direction.isRed()) {
					changed |= tryAddFirst(item, baseIndex);
				}
			}
			// publishStart runs after the lock is released, and only if a slot changed.
			if (changed)
				publishStart(index, address);
		}
	}

	public void removeAccessory(final Block item, final Address4 address) {
		final int index = address.getNumber() - getMaxAddress();
		boolean changed = false;
		if (index >= 0 && index < getCount()) {
			final AccessoryState3 direction = address.getDirection();
			final int baseIndex = index << 1;
			synchronized (this) {
				if (direction.isBoth()) {
					changed |= tryRemove(item, baseIndex);
					changed |= tryRemove(item, baseIndex + 1);
				} else if (direction.isGreen()) {
					changed |= tryRemove(item, baseIndex + 1);
				} else if (direction.isRed()) {
					changed |= tryRemove(item, baseIndex);
				}
			}
			if (changed)
				publishStart(index, address);
		}
	}

	@Override
	public String toString() {
		return "Accessory module " + minAddress;
	}
}
