/*
 * Builds outgoing frames and reads back received ones. A frame is a start byte with the high bit
 * set, an opcode byte, a parameter count, the parameters masked to seven bits and a closing
 * checksum byte, so n parameters make n + 4 bytes. The getters mask the opcode, count and
 * parameters to seven bits.
 */
package privolin.turntable;

import app.packet.SizedPacket;
import app.station.Checksums;

public final class DinaMessage extends SizedPacket {

	private DinaMessage(final byte[] buffer) {
		super(buffer);
	}

	/**
	 * Copies length bytes starting at offset. Later changes to the source buffer do not reach the
	 * message.
	 */
	static final DinaMessage slice(final byte[] source, final int offset, final int length) {
		final byte[] buffer = new byte[length];
		for (int i = 0; i < length; i ++) {
			buffer[i] = source[offset + i];
		}
		return new DinaMessage(buffer);
	}

	private static byte checksum(final byte[] buffer, final int offset, final int size) {
		final int sum = Checksums.xor(buffer, offset, size);
		return (byte)(sum & 0x7F);
	}

	public static final DinaMessage create(final int prefix, final Valued opcode, final int... params) {
		final int size = params != null ? params.length : 0;
		// Counts of 127 and above are refused. With 126 parameters the frame is 130 bytes, which
		// fits the reader's 132-byte buffer.
		if (size >= 127) {
			throw new IllegalArgumentException("Message size to big " + size);
		}
		final byte[] buffer = new byte[size + 4];
		buffer[0] = (byte)(0x80 | prefix);
		buffer[1] = (byte)opcode.getValue();
		buffer[2] = (byte)size;
		int offset = 3;
		for (int i = 0; i < size; i ++) {
			buffer[offset ++] = (byte)(params[i] & 0x7F); // limit
		}
		// The reader recomputes Checksums.xor over the whole frame, this byte included, and
		// accepts the frame only when the low seven bits come out zero.
		buffer[offset] = checksum(buffer, 0, offset);
		return new DinaMessage(buffer);
	}

	public final int getType() {
		return unsignedByte(1) & 0x7F;
	}

	@Override
	public final int getSize2() {
		return unsignedByte(2) & 0x7F;
	}

	public final int getParam(final int index) {
		return unsignedByte(3 + index) & 0x7F;
	}

	public boolean hasSameType(final DinaMessage message) {
		return getType() == message.getType();
	}
}
