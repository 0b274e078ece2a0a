/*
 * Fixed-size table of slot snapshots indexed by slot number and also found by address; every
 * public operation locks the table. Changes build a new snapshot with the with… methods and
 * register it only when it differs from the current one. dispatchPut and dispatchGet form a pair:
 * put marks one slot as selected and resets it to COMMON with id 0. The next get returns that slot
 * as IN_USE and clears the selection, so a second get returns null.
 */
package app.brivomex.ib;

import app.station.ItemRegistry;

public final class SlotTable extends ItemRegistry<SlotSnapshot> {
	/**
	 * -1 means no slot is waiting for dispatchGet.
	 */
	private int selectedSlot = -1;

	public SlotTable(int capacity) {
		super(new SlotSnapshot[capacity]);
	}

	public SlotTable(boolean extended) {
		// Index 0 is never handed out by acquireSlot, whose loops start at 1.
		this(extended ? 401 : 121);
	}

	public synchronized SlotSnapshot dispatchGet() {
		int s = selectedSlot;
		if (s < 0) return null;
		// Cleared before the lookup, so a selection whose slot has since become empty is dropped
		// as well.
		selectedSlot = -1;

		SlotSnapshot snapshot = getByIndex(s);
		if (snapshot == null) return null;

		SlotSnapshot nextSnapshot = snapshot.withStatus(SlotStatus.IN_USE);

		if (nextSnapshot != snapshot) register(nextSnapshot);
		return nextSnapshot;
	}

	public synchronized SlotSnapshot moveSlot(int fromId, int toId) {
		SlotSnapshot snapshot1 = getByIndex(fromId), snapshot2;
		// A missing slot returns null, and a move to the same id returns the snapshot untouched.
		if (snapshot1 == null || fromId == toId) return snapshot1;
		removeItem(snapshot1);
		register(snapshot2 = snapshot1.withId(toId));
		return snapshot2;
	}

	public synchronized SlotSnapshot dispatchPut(int index) {
		SlotSnapshot slot = getByIndex(index);
		if (slot == null) return null;
		selectedSlot = index;
		SlotSnapshot output = slot.withStatusAndId(SlotStatus.COMMON, 0);

		if (output != slot) register(output);
		return output;
	}

	public synchronized SlotSnapshot acquireSlot(int address) {

		SlotSnapshot snapshot = getByAddress(address);
		if (snapshot != null) return snapshot;

		int capacity = capacity();
		SlotStatus status = SlotStatus.COMMON;

		// first try a free slot, then reuse one that is neither common nor in use
		for (int i = 1; i < capacity; i++) {
			snapshot = getByIndex(i);
			if (snapshot == null) {
				snapshot = new SlotSnapshot(i, address, status, 0);
				register(snapshot);
				return snapshot;
			}
		}

		// Runs only when no index is empty; the chosen slot is overwritten with a new snapshot at
		// the same index, and null means no slot qualified.
		for (int i = 1; i < capacity; i++) {
			snapshot = getByIndex(i);
			if (snapshot != null && !snapshot.isCommonOrInUse()) {
				snapshot = new SlotSnapshot(i, address, status, 0);
				register(snapshot);
				return snapshot;
			}
		}

		return null;
	}


	public synchronized SlotSnapshot setStatus(int slotId, SlotStatus status) {

		SlotSnapshot snapshot = getByIndex(slotId);
		if (snapshot == null) return null;

		SlotSnapshot nextSnapshot = snapshot.withStatus(status);

		if (nextSnapshot != snapshot) register(nextSnapshot);
		return nextSnapshot;
	}

	public synchronized SlotSnapshot write(int slotId, SlotStatus status, int mode) {

		SlotSnapshot snapshot = getByIndex(slotId);
		if (snapshot == null) return null;

		// The mode argument is handed to withStatusAndId together with the status.
		SlotSnapshot nextSnapshot = snapshot.withStatusAndId(status, mode);

		if (nextSnapshot != snapshot) register(nextSnapshot);
		return nextSnapshot;
	}

	public synchronized SlotSnapshot releaseSlot(int slotId, SlotStatus status) {

		SlotSnapshot oldValue = getByIndex(slotId);
		if (oldValue == null) return null;

		SlotSnapshot nextValue = oldValue.withStatus(status);

		// Unlike setStatus, an unchanged status returns null rather than the current snapshot.
		if (nextValue != oldValue) return register(nextValue);
		return null;
	}


	@Override public String toString() {
		return toDebugString("Slot");
	}
}
