package app.station;

import java.io.IOException;

/**
 * Checks if a message is relevant for an operation.
 */
public interface MessageFilter<M extends Packet2> {

	/**
	 * Checks if a message is relevant
	 * @param msg the message to check
	 * @return {@code true} if the message is relevant
	 * @throws IOException on I/O error
	 */
	public boolean accepts(M msg) throws IOException;
}
