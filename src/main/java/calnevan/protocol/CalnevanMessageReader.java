/*
 * Decodes delimited, escaped frames from a prefetching input stream into messages. A frame may
 * carry several length-prefixed messages followed by one checksum byte. read() unpacks all of them
 * into the pending queue and hands them out one per call, reading the stream again only when the
 * queue is empty. A frame that is too long, too short or fails the checksum yields null rather
 * than an exception.
 */
package calnevan.protocol;

import app.archive.LogLevels;
import app.collect.immutable.ByteCodec;
import app.collect.immutable.ListDeque;
import app.station.StreamReader;
import app.io.PrefetchInputStream;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Message reader for native CalneVan message frames with delimiters, escaping and checksum.
 */
public final class CalnevanMessageReader extends StreamReader<CalnevanMessage> implements MessageReader {
	private static final Logger logger = Logger.getLogger(CalnevanMessageReader.class.getName());
	private static final Level logLevel = LogLevels.parseLevel("calnevan.reader.logger", Level.FINEST);

	private final byte[] buffer;
	private final ListDeque<CalnevanMessage> pending;

	public CalnevanMessageReader(PrefetchInputStream in) {
		super(in);
		this.buffer = new byte[1024];
		this.pending = ListDeque.empty();
	}

	@Override
	public CalnevanMessage read() throws IOException {
		// Messages left over from an earlier frame with several messages are returned before a new
		// frame is read.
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
			// Bytes beyond the 1024-byte buffer are still read up to the closing delimiter, so the
			// stream stays in step with the frames even though this frame is dropped.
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
			// Resync occurred, incomplete message
			return null;
		}
		// Hashing the data together with its trailing checksum byte gives zero when the frame is
		// intact.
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
			// A set top bit marks a two-byte length: the low 7 bits of each byte, high part first.
			// For example, 0x81 0x05 gives (1 << 7) | 5 = 133.
			if ((msgSize & 0x80) != 0) {
				msgSize &= 0x7f;
				msgSize <<= 7;
				msgSize |= (buffer[i++] & 0x7f);
			}
			i += msgSize;

			// A length running past the checksum drops the rest of the frame, but messages already
			// queued from it are still returned.
			if (i > len) {
				if (logger.isLoggable(Level.WARNING)) {
					logger.warning("Incorrect length message, drop it");
				}
				break;
			}
			if (msgSize > 2) {
				m = CalnevanMessage.fromBytes(buffer, i - msgSize, msgSize);
				pending.add(m);
				if (logger.isLoggable(logLevel)) {
					logger.log(logLevel, "Read " + m);
				}
			} else if (logger.isLoggable(Level.WARNING)) {
				logger.warning(ByteCodec.hexStringJoined(buffer, i - msgSize, msgSize, "Message too short", " "));
			}
		}
		// Null when no message in the frame was longer than two bytes.
		return pending.poll();
	}
}
