package app.station;

/**
 * Specifies message attributes.
 */
public interface MessageInfo {

	/**
	 * Checks if the message is valid
	 * @return a boolean value
	 */
	public boolean isValid();

	/**
	 * Checks if this is a broadcast message 
	 * @return {@code true} if addressed to all terminals
	 */
	public boolean isBroadcast();

	/**
	 * Returns the index in the channel status array
	 * @return the index
	 */
	public int getIndex();
}
