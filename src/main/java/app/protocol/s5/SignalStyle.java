package app.protocol.s5;

import app.packet.PacketListener;
import app.station.AbstractReadDevice;
import app.station.DuplexStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The frame link to an MX10 over USB or the network. Requests and commands wait for the
 * acknowledgement of the same group and code; every other frame goes to the listener.
 */
final class SignalStyle extends AbstractReadDevice<Frame> {

	private static final Logger LOG = Logger.getLogger(SignalStyle.class.getName());

	/** Time to wait for an acknowledgement, in milliseconds. */
	private final int timeout;

	/**
	 * True on the network link: there the node keeps the session open through the keep-alive
	 * events, so a missing acknowledgement is only logged.
	 */
	private final boolean keepAlive;

	SignalStyle(DuplexStream stream, int timeout, PacketListener<Frame> listener, boolean keepAlive) {
		super("Zimo MX10", stream, e -> LOG.warning("MX10 link error: " + e), listener);
		this.timeout = timeout;
		this.keepAlive = keepAlive;
	}

	@Override
	protected synchronized Frame readMessage() throws IOException {
		int low = readByte();
		int length = low | readByte() << 8;
		byte[] buffer = new byte[Frame.HEADER + length];
		buffer[0] = (byte) low;
		buffer[1] = (byte) (length >> 8);
		for (int i = 2; i < buffer.length; i++) {
			buffer[i] = (byte) readByte();
		}
		return new Frame(buffer);
	}

	private int readByte() throws IOException {
		int b = input.read();
		if (b < 0) {
			throw new EOFException("MX10 frame ended");
		}
		return b;
	}

	/**
	 * Sends the frame and waits for its acknowledgement.
	 *
	 * @return the acknowledgement, or null when none came in time
	 */
	synchronized Frame request(Category category, int code, Operation kind, int address, int... data)
			throws IOException {
		return exchange(Frame.create(category, code, kind, address, toBytes(data)));
	}

	/**
	 * Sends the frame and tells whether it was acknowledged.
	 */
	synchronized boolean send(Category category, int code, Operation kind, int address, int... data)
			throws IOException {
		return exchange(Frame.create(category, code, kind, address, toBytes(data))) != null;
	}

	/**
	 * Sends the data bytes followed by the text (Latin-1, ended by 0) and tells whether it was
	 * acknowledged.
	 */
	synchronized boolean sendText(Category category, int code, Operation kind, String text, int address, int... data)
			throws IOException {
		byte[] head = toBytes(data);
		byte[] chars = text.getBytes(StandardCharsets.ISO_8859_1);
		byte[] payload = new byte[head.length + chars.length + 1];
		System.arraycopy(head, 0, payload, 0, head.length);
		System.arraycopy(chars, 0, payload, head.length, chars.length);
		return exchange(Frame.create(category, code, kind, address, payload)) != null;
	}

	/**
	 * Sends the frame without waiting for an answer.
	 */
	synchronized void post(Category category, int code, Operation kind, int address, int... data) throws IOException {
		writeMessage(Frame.create(category, code, kind, address, toBytes(data)));
	}

	private Frame exchange(Frame request) throws IOException {
		writeMessage(request);
		long end = System.currentTimeMillis() + timeout;
		for (Frame reply = readWithTimeout(end); reply != null; reply = readWithTimeout(end)) {
			if (reply.isReplyTo(request)) {
				return reply;
			}
			// other traffic arriving meanwhile goes to the listener
			enqueue(reply);
		}
		if (keepAlive) {
			if (LOG.isLoggable(Level.FINE)) {
				LOG.fine("No answer to " + request);
			}
		} else {
			LOG.warning("No answer to " + request);
		}
		return null;
	}

	private static byte[] toBytes(int[] data) {
		byte[] bytes = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			bytes[i] = (byte) data[i];
		}
		return bytes;
	}
}
