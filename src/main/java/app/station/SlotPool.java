/*
 * A bounded queue of per-channel message buffers, kept sorted by channel in slots[0..count). add
 * finds or creates the buffer for a message's address. When the array is full, it evicts the least
 * recently updated buffer. take scans from cursor for the next message, either round-robin or in
 * one forward pass. cursor is shifted on every insert and removal so that it keeps pointing at the
 * same buffer.
 */
package app.station;

public abstract class SlotPool<M extends Packet2, S extends MessageBuffer<M>> implements SlotQueue<M> {

	protected SlotPool(S[] array, boolean circulate) {
		slots = array;
		count = 0;
		circular = circulate;
	}

	private int cursor = 0;
	private final S[] slots;
	private int count;
	private final boolean circular;

	/**
	 * Binary search by channel. It returns the index when found, otherwise -(insertion point + 1).
	 * Example: for channels [3, 7, 9], searching 8 ends with low = 2 and returns -3, which add
	 * turns back into index 2.
	 */
	private int findSlot(int channel) {
		int high = count - 1;
		int low = 0;

		while (low <= high) {
			final int mid = (low + high) >>> 1;
			final int cmp = slots[mid].getChannel() - channel;
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		return -(low + 1);
	}

	/**
	 * Picks the smallest getLastUpdate. On ties the lowest index wins, and an empty pool gives -1.
	 */
	private int findEmptiestSlot() {
		if (count == 0) {
			return -1;
		}
		int res = 0;
		long base = slots[0].getLastUpdate();
		for (int slot = 1; slot < count; slot++) {
			final long update = slots[slot].getLastUpdate();
			if (update < base) {
				res = slot;
				base = update;
			}
		}
		return res;
	}

	/**
	 * When full, an evicted slot equal to the target index is overwritten in place. Otherwise the
	 * eviction shifts later entries left. Example: capacity 3 holding [3, 7, 9], inserting 8 at
	 * index 2 with slot 0 oldest gives [7, 9], index 1, then [7, 8, 9].
	 */
	private int insertSlot(int slot, S sa) {
		if (count == slots.length) {
			int replace = findEmptiestSlot();
			if (replace == slot) {
				slots[slot] = sa;
				return slot;
			}
			removeSlot(replace);
			if (slot > replace) {
				slot--;
			}
		}
		for (int i = count; i > slot; i--) {
			slots[i] = slots[i - 1];
		}
		slots[slot] = sa;
		count++;
		if (cursor > slot) {
			cursor++;
		}
		return slot;
	}

	private void removeSlot(int slot) {
		for (int i = slot + 1; i < count; i++) {
			slots[i - 1] = slots[i];
		}
		slots[--count] = null;
		// A cursor past the removed slot moves back one. A cursor left at the new end wraps to 0.
		if (cursor > slot) {
			cursor--;
		} else if (cursor == count) {
			cursor = 0;
		}
	}

	@Override
	public final boolean clearSlot(int channel) {
		final int slot = findSlot(channel);
		if (slot < 0) {
			return false;
		}

		removeSlot(slot);
		return true;
	}

	@Override
	public final M take() {

		if (count == 0) {
			return null;
		}
		int initialSlot = cursor;
		M m;
		// Circular mode tries each buffer once, starting at cursor, and returns null after a full
		// loop. The next call starts after the buffer that gave a message. Example: count 3,
		// cursor 2, slot 2 empty and slot 0 holding a message returns it and sets cursor to 1.
		if (circular) {
			S ss = slots[initialSlot];
			for (;;) {
				m = ss.next();
				if (m != null) {
					break;
				}
				if (++initialSlot >= count) {
					initialSlot = 0;
				}
				if (initialSlot == cursor) {
					return null;
				}
				ss = slots[initialSlot];
			}
			initialSlot = (initialSlot + 1) % count;
		} else {
			if (initialSlot >= count) {
				cursor = 0;
				return null;
			}
			S ss = slots[initialSlot];
			while ((m = ss.next()) == null) {
				if (++initialSlot >= count) {
					cursor = 0;
					return null;
				}
				ss = slots[initialSlot];
			}
			initialSlot++;
		}
		cursor = initialSlot;
		return m;
	}

	@Override
	public final void add(M msg) {
		final int channel = msg.getAddress();
		int initialSlot = findSlot(channel);
		if (initialSlot < 0) {
			initialSlot = insertSlot(-initialSlot - 1, createSlot(channel));
		}
		slots[initialSlot].put(msg);
	}

	protected abstract S createSlot(int channel);

	@Override
	public final boolean isEmpty() {
		return count == 0;
	}

	@Override
	public String toString() {
		if (count == 0) {
			return "No slots";
		}
		final StringBuilder sb = new StringBuilder(8 + (4 * count));
		sb.append("Slots=[");
		int index = 0;
		sb.append(slots[index].getChannel());
		for (index++; index < count; index++) {
			sb.append(", ").append(slots[index].getChannel());
		}
		sb.append(']');
		return sb.toString();
	}

}
