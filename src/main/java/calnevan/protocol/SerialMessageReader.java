/*
 * Decodes serial CalneVan frames from a plain input stream. The bytes are delimited by 254, and
 * 253 escapes the next byte. Each frame carries length-prefixed messages and a final checksum
 * byte. Valid messages are queued and returned one per read() call, and a bad frame yields null.
 */
package calnevan.protocol;

import app.collect.immutable.ByteCodec;
import app.collect.immutable.ListDeque;
import app.station.StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message reader object which handles a serial format used at serial based CalneVan connections.
 */
public final class SerialMessageReader extends StreamReader<CalnevanMessage> implements MessageReader {
	/**
	 * The logger uses the CalnevanMessageReader name, so both readers share one logging setting.
	 */
	private static final Logger logger = Logger.getLogger(CalnevanMessageReader.class.getName());
	private final byte[] buffer;
	private final ListDeque<CalnevanMessage> pending;

	public SerialMessageReader(InputStream in) {
		super(in);
		this.buffer = new byte[1024];
		this.pending = ListDeque.empty();
	}

	@Override
	public CalnevanMessage read() throws IOException {
		CalnevanMessage m = pending.poll();
		if (m != null) {
			return m;
		}
		int i = 0;
		int len = 0;
		// Skip frame delimiters (254) in front of the message
		int b;
		boolean overflow = false;
		do {
			b = readByte();
		} while (b == 254);
		while (b != 254) {
			// Escape (253): next byte is stored xor 0x20
			if (b == 253) {
				b = readByte() ^ 0x20;
			}
			// An overlong frame is still consumed up to its delimiter so that the next frame
			// starts cleanly.
			if (len < buffer.length) {
				buffer[len++] = (byte) b;
			} else {
				overflow = true;
			}
			b = readByte();
		}
		if (overflow) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Message too long to process, drop it");
			}
			return null;
		}
		if (len < 2) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning("Message to short to process");
			}
			// Resynch occured, incomplete message
			return null;
		}
		// An intact frame, including its checksum byte, hashes to zero.
		byte checksum = ProtocolConstants.VERSION.hash(buffer, 0, len);
		if (checksum != 0) {
			if (logger.isLoggable(Level.WARNING)) {
				logger.warning(ByteCodec.binaryString(checksum, 8, "Checksum not correct: "));
			}
			return null;
		}

		// Last byte is crc, remove it
		len--;
		while (i < len) {
			int msgSize = buffer[i++];
			// Two-byte length: 0x82 0x10 gives (2 << 7) | 16 = 272.
			if ((msgSize & 0x80) != 0) {
				msgSize &= 0x7f;
				msgSize <<= 7;
				msgSize |= (buffer[i++] & 0x7f);
			}
			i += msgSize;

			// An overrunning length stops parsing, and messages queued before it are kept.
			if (i > len) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Incorrect length message, drop it");
				}
				break;
			}
			int size = msgSize;
			if (size > 2) {
				m = CalnevanMessage.fromBytes(buffer, i - size, size);
				pending.add(m);
			} else if (logger.isLoggable(Level.WARNING)) {
				logger.warning(ByteCodec.hexStringJoined(buffer, i - size, size, "Message too short", " "));
			}
		}
		// Null if nothing in the frame was longer than two bytes.
		return pending.poll();
	}
}
