package app.station;

/**
 * Stores outgoing commands destined to be enqueued to an available slot.
 */
public interface SlotQueue<M extends Packet2> {

	/**
	 * Checks if a slot is free
	 * @param index the slot index
	 * @return {@code true} if the slot is free
	 */
	public boolean isSlotFree(int index);

	/**
	 * Takes a command
	 * @return a command, or {@code null} for an empty cache
	 */
	public M take();

	/**
	 * Adds a command to this queue
	 * @param cmd the command to add
	 */
	public void add(M cmd);

	/**
	 * Checks whether this queue is empty
	 * @return {@code true} if there is no waiting command
	 */
	public boolean isEmpty();
}
