package driver.v4;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.collect.immutable.Sleeper;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HSI-88 data exchange.
 */
public final class HsiChannel extends AbstractReadDevice<HsiMessage> {
	/** For logging information or an errors of the device. */
	private final static Logger LOGGER = Logger.getLogger(HsiChannel.class.getName());
	
	/** The message reader. */
	private final HsiMessageReader reader = new HsiMessageReader(input);
	/** The minimal interval for sending messages. */
	private final int minIntervalMillis;
	/** The reference time for the minimal delay. */
	private long lastSendTime;
	
	/**
	 * Creates a channel to the HSI.
	 * @param conn the communication stream
	 * @param errorHandler the error handler for I/O errors
	 * @param handler the message handler for events
	 * @param minInterval the minimal interval to wait before sending a message to the HSI (ms)
	 */
	public HsiChannel(DuplexStream conn, ErrorHandler errorHandler, PacketListener<HsiMessage> handler, int minInterval) {
		super("HSI88", conn, errorHandler, handler);
		this.minIntervalMillis = minInterval;
		// Starting the clock at construction delays the first send until the interval has passed.
		this.lastSendTime = System.currentTimeMillis();
	}
	
	/**
	 * Sleeps for the rest of waitMillis since lastSendTime; zero or a negative value skips the
	 * wait.
	 */
	private synchronized void throttle(int waitMillis) {
		if (waitMillis <= 0)
			return;
		long now = System.currentTimeMillis();
		long diff = now - lastSendTime;
		if (diff < waitMillis) {
			Sleeper.sleepMillis(waitMillis - diff);
		}
		lastSendTime = System.currentTimeMillis();
	}
	
	private boolean isExpectedReply(HsiMessage msg, HsiMessageType type) {
		if (msg != null) {
			if (type.matches(msg)) {
				return true;
			}
			if (LOGGER.isLoggable(Level.FINE)) {
				LOGGER.fine("Intermediate event: " + msg);
			}
			// Any other message is an event and is passed to the listener, not dropped.
			enqueue(msg);
		}
		return false;
	}

	public final HsiMessage request(HsiMessageType type) throws IOException {
		return sendAndWait(HsiMessage.ofType(type));
	}
	
	/**
	 * Sends a lone carriage return: it ends whatever partial command the HSI still holds, so the
	 * first request after the start is read from its beginning.
	 */
	public final synchronized void wakeUp() throws IOException {
		throttle(minIntervalMillis);
		output.write('\r');
		output.flush();
	}

	protected final synchronized void send(HsiMessage message) throws IOException{
		throttle(minIntervalMillis);
		writeMessageAndFlag(message, '\r');
	}
	
	@Override
	protected final synchronized HsiMessage readMessage() throws IOException {
		return reader.read();
	}
	
	public final synchronized HsiMessage sendAndWait(HsiMessage req) throws IOException {
		send(req);
		HsiMessageType replyType = req.getType();
		// Types without a reply (UNKNOWN) return null right after sending.
		if (replyType.isKnown()) {
			// events received while waiting are passed on, the request is resent if no reply arrives
			final long waitMillis = 500L;
			// The request is resent after 500 ms without a reply; once more than 1000 ms have
			// passed since the first send, null is returned.
			final long abortMillis = Math.max(2 * waitMillis, 1000L);
			long start = System.currentTimeMillis();
			long lastTime = start;
			HsiMessage resp = readWithTimeout(lastTime + waitMillis);
			while (!isExpectedReply(resp, replyType)) {
				long now = System.currentTimeMillis();
				if (now > start + abortMillis) {
					LOGGER.warning("Total timeout on request: " + req);
					return null;
				}
				if (now > lastTime + waitMillis) {
					if (LOGGER.isLoggable(Level.WARNING)) {
						LOGGER.warning("Resending request: " + req);
					}
					send(req);
					lastTime = System.currentTimeMillis();
				}
				resp = readWithTimeout(lastTime + waitMillis);
			}
			return resp;
		}
		// no reply known for this type
		return null;
	}
	
}
