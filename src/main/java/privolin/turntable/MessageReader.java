/*
 * Reads one frame from the input. It skips bytes until it finds one with the high bit set, then
 * reads the opcode, count, parameters and checksum into a reused buffer. It returns a copy only if
 * the checksum test passes. Counts out of range and bad checksums are logged and return null
 * instead of throwing.
 */
package privolin.turntable;

import app.collect.immutable.ByteCodec;
import app.io.PrefetchInputStream;
import app.station.Checksums;
import app.station.StreamReader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class MessageReader extends StreamReader<DinaMessage> {

	private static final Logger LOG = Logger.getLogger(MessageReader.class.getName());

	/**
	 * Reused for each frame. The returned message is a copy made by slice, so later reads do not
	 * change it.
	 */
	private final byte[] buffer = new byte[132];

	public MessageReader(final PrefetchInputStream input) {
		super(input);
	}

	@Override
	public DinaMessage read() throws IOException {
		int data;
		// Bytes without the high bit cannot start a frame and are discarded.
		do {
			data = readByte();
		} while ((data & 0x80) == 0);
		final int opcode = readByte();
		final int size = readByte();
		// 132 - 4 leaves room for 128 parameters, so a count of 129 is refused before the body is
		// read.
		if (size < 0 || size > this.buffer.length - 4) {
			LOG.warning("Message size out of range: " + size);
			return null;
		}
		this.buffer[0] = (byte)data;
		this.buffer[1] = (byte)opcode;
		this.buffer[2] = (byte)size;
		// Reads size parameters plus the checksum byte. For example, a count of 2 reads 3 bytes
		// into positions 3 to 5.
		readFully(this.buffer, 3, 1 + size);
		final DinaMessage message = DinaMessage.slice(this.buffer, 0, 4 + size);
		final byte crc = Checksums.xor(this.buffer, 0, 4 + size);
		if ((crc & 0x7F) != 0) {
			final Logger log = LOG;
			if (log.isLoggable(Level.WARNING)) {
				log.warning(ByteCodec.binaryString(crc, 8, "Checksum not correct: "));
				if (log.isLoggable(Level.FINE)) {
					log.fine("Wrong message: " + message);
				}
			}
			return null;
		}
		return message;
	}
}
