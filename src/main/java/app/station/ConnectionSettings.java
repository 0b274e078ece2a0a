package app.station;

import app.net.Target;

/**
 * Specifies connection parameters.
 */
public interface ConnectionSettings {

	/**
	 * Returns the connection target address
	 * @return a Target instance
	 */
	public Target getAddress();

	/**
	 * Returns the read timeout
	 * @return the timeout in milliseconds
	 */
	public int getTimeout();

	/**
	 * Returns the input/output buffer size
	 * @return the size in bytes
	 */
	public int getBufferSize();

	/**
	 * Returns the byte flags
	 * @return a Byte value
	 */
	public Byte getFlags();

	/**
	 * Returns the maximum UDP message size
	 * @return the maximum size in bytes
	 */
	public int getMaxPacketSize();

	/**
	 * Returns the connection description
	 * @return the description
	 */
	public String getDisplayName();
}
