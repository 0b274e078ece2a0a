package app.station;

import app.packet.Packet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles packet input and output for communication interfaces.
 */
public abstract class MessageConnection<M extends Packet> extends BaseConnection {

	private static final Logger logger = Logger.getLogger(MessageConnection.class.getName());

	/**
	 * Constructor
	 * @param name the connection name
	 * @param streams the DuplexStream instance
	 * @param errorHandler the ErrorHandler instance
	 */
	public MessageConnection(String name, DuplexStream streams, ErrorHandler errorHandler) {
		super(name, streams, errorHandler);
	}

	/**
	 * Checks if a message has data
	 * @param msg the Packet instance
	 * @return {@code true} if the message has data
	 */
	protected boolean hasData(M msg) {
		// A null message counts as having no data, so callers need no separate null check.
		return msg != null && msg.getSize() > 0;
	}

	/**
	 * Reads and parses a message
	 * @param endTime the end time in milliseconds
	 * @return a message, or {@code null} for timeout
	 * @throws IOException on I/O error
	 */
	protected final synchronized M readWithTimeout(final long endTime) throws IOException {
		// endTime is an absolute deadline in milliseconds. A deadline already passed returns null
		// without touching the input. Otherwise only the remaining time is waited: with endTime =
		// now + 250, waitForInput gets 250.
		final long remaining = endTime - System.currentTimeMillis();
		return remaining <= 0 ? null : waitForInput(remaining) > 0 ? readMessage() : null;
	}

	/**
	 * Reads and parses a data packet/message
	 * @return a Packet instance, or {@code null}
	 * @throws IOException on I/O error
	 */
	protected abstract M readMessage() throws IOException;

	/**
	 * Writes a message
	 * @param msg the message to write
	 * @throws IOException on I/O error
	 */
	protected synchronized void writeMessage(M msg) throws IOException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Writing: " + msg);
		}
		msg.writeTo(output);
		output.flush();
	}

	/**
	 * Writes a message followed by a single byte
	 * @param msg the Packet instance
	 * @param req the byte value
	 * @throws IOException on I/O error
	 */
	protected final synchronized void writeMessageAndFlag(M msg, int req) throws IOException {
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Writing: " + msg);
		}
		msg.writeTo(output);
		// The flag byte goes between the message and the flush, so both leave in one flush.
		output.write(req);
		output.flush();
	}
}
