/*
 * Background-read device for RC-Link that parses input with an RcMessageReader. exchange writes a
 * request and, if one is expected, waits up to one second for the matching reply. Messages that do
 * not match are enqueued along the way. Both read paths synchronize on the channel.
 */
package app.core.control.station.rclink;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;

import java.io.IOException;
import java.util.logging.Logger;

public final class RcTalkChannel extends AbstractReadDevice<RcLinkMessage> {

	private static final Logger logger = Logger.getLogger(RcTalkChannel.class.getName());
	
	/*
	 * Constructor
	 */
	public RcTalkChannel(DuplexStream stream, ErrorHandler errorHandler, PacketListener<RcLinkMessage> dispatcher) {
		super("RC-Talk", stream, errorHandler, dispatcher);
		
		this.reader = new RcMessageReader(stream.getInput());
	}

	private final RcMessageReader reader;

	@Override
	protected final synchronized RcLinkMessage readMessage() throws IOException {
		return reader.read();
	}

	/**
	 * Synchronized together with readMessage, so a request and its reply are not split by the
	 * background reader.
	 */
	protected final synchronized RcLinkMessage exchange(RcLinkMessage message) throws IOException {
		writeMessage(message);
		RcLinkMessage result = null;
		// Requests without an expected reply return null right after writing.
		if (message.expectsResponse()) {
			long timeout = System.currentTimeMillis() + 1000L;
			do {
				// A null result ends the wait and is returned to the caller.
				result = readWithTimeout(timeout);
				if (result == null) {
					break;
				}
				if (message.answeredBy(result)) {
					return result;
				}
				logger.fine("Intermediate processing of " + result);
				// Non-matching messages are enqueued instead of being dropped.
				enqueue(result);
			} while (true);
		}
		return result;
	}

}
