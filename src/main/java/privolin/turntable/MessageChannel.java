/*
 * Reads framed messages from the stream's input and sends requests that wait for a reply. transact
 * writes a request and reads until a message with the same opcode arrives; any other message read
 * in the meantime goes to enqueue rather than being dropped. readMessage and transact share the
 * channel's lock, so they never read the stream at the same time.
 */
package privolin.turntable;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MessageChannel extends AbstractReadDevice<DinaMessage> {

	private static final Logger LOG = Logger.getLogger(MessageChannel.class.getName());

	private final MessageReader reader;

	public MessageChannel(final DuplexStream stream, final ErrorHandler error, final PacketListener<DinaMessage> l) {
		super("PrivoLin protocol", stream, error, l);
		this.reader = new MessageReader(stream.getInput());
	}

	/* read/write functions */

	@Override
	protected final synchronized DinaMessage readMessage() throws IOException {
		return this.reader.read();
	}

	/**
	 * Sends a request and waits for a reply of the same type, resending it after
	 * 350 ms and giving up after one second.
	 */
	public final synchronized DinaMessage transact(final DinaMessage message) throws IOException {
		writeMessage(message);
		final long start = System.currentTimeMillis();
		long lapse = start;
		DinaMessage result = readWithTimeout(lapse + 350L);
		// A null read or a message of another opcode keeps the loop going.
		while (! matchesReply(result, message)) {
			final long now = System.currentTimeMillis();
			// With the start at 0 ms, resends happen at about 350 and 700 ms, and the call returns
			// null at the first check after 1000 ms. The total timeout is tested before the
			// resend.
			if (now > start + 1000L) {
				LOG.warning("Total timeout on request: " + message);
				return null;
			}
			if (now > lapse + 350L) {
				final Logger log = LOG;
				if (log.isLoggable(Level.WARNING)) {
					log.warning("Resending request: " + message);
				}
				writeMessage(message);
				lapse = System.currentTimeMillis();
			}
			result = readWithTimeout(lapse + 350L);
		}
		return result;
	}

	private boolean matchesReply(final DinaMessage result, final DinaMessage message) {
		if (result != null) {
			if (result.hasSameType(message)) {
				return true;
			}
			final Logger log = LOG;
			if (log.isLoggable(Level.FINE)) {
				log.fine("Intermediate event: " + result);
			}
			// Other opcodes are passed on, so events that arrive during a transaction still reach
			// the listener.
			enqueue(result);
		}
		return false;
	}
}
