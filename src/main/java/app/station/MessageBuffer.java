package app.station;

/**
 * Maintains input/output queues.
 */
public class MessageBuffer<M extends Packet2> {

	private final int channel;
	protected final M[] slots;
	private M current;
	private long lastUpdate;
	private int cursor = 0;
	private boolean alternate;

	/**
	 * Constructor
	 * @param channel the channel number
	 * @param slots the slots array
	 */
	public MessageBuffer(final int channel, M[] slots) {
		this.channel = channel;
		this.slots = slots;
	}

	/**
	 * Puts a new message into the buffer
	 * @param msg the message to process
	 */
	public void put(M msg) {
		final int index;
		MessageInfo header = msg.getHeader();
		// A broadcast replaces the current message after onPut sees it. An addressed message whose
		// index falls outside the slots is dropped, yet lastUpdate still advances.
		if (header.isBroadcast()) {
			onPut(msg);
			current = msg;
		} else if ((index = header.getIndex()) >= 0 && index < slots.length) {
			slots[index] = msg;
		}
		lastUpdate = System.currentTimeMillis();
	}

	/**
	 * Called when a broadcast message is put into the buffer
	 * @param msg the message
	 */
	protected void onPut(M msg) {
		// do nothing
	}

	/**
	 * Returns the number of slots
	 * @return a positive number
	 */
	protected final int size() {
		return slots.length;
	}

	/**
	 * Returns the message at a given slot
	 * @param index the index to query
	 * @return a message instance, or {@code null}
	 */
	protected final M slotAt(final int index) {
		return slots[index];
	}

	/**
	 * Returns the time when this buffer was last updated
	 * @return the time in milliseconds
	 */
	public final long getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * Returns the next channel message
	 * @return a message, or {@code null} for an empty buffer
	 */
	public final M next() {
		// Calls alternate: one returns the current broadcast, which may be null, and the next
		// returns a slot.
		if (!alternate) {
			alternate = true;
			return current;
		}
		alternate = false;
		// slots must be non-empty, or slotAt throws. Slots are never cleared, so with [A, null, B]
		// successive slot calls return A, B, A. A full cycle without a hit returns null.
		for (int index = cursor;;) {
			M msg = slotAt(index);
			if (msg != null) {
				cursor = (index + 1) % size();
				return msg;
			}
			index = (index + 1) % size();
			if (index == cursor) {
				return null;
			}
		}
	}

	/**
	 * Returns the channel number
	 * @return a positive number
	 */
	public final int getChannel() {
		return channel;
	}

	/**
	 * Fills a message slot
	 * @param index the target index
	 * @param msg the message to apply
	 */
	protected final void setSlot(int index, M msg) {
		slots[index] = msg;
	}
}
