package app.station;

/**
 * Stores outgoing commands destined to be enqueued to an available slot.
 */
public interface SlotQueue<M extends Packet2> {

	/**
	 * Clears the slot of the given index
	 * @param index the slot index
	 * @return {@code true} if a slot was found and cleared
	 */
	public boolean clearSlot(int index);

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
