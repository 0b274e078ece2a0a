package app.protocol.s5;

import app.packet.Packet;

/**
 * One frame of the MX10 link: data length (2 bytes, little-endian), group, command code with the
 * mode in its low two bits, the 16-bit node or object address, then the data. Offsets of the
 * getters count from the first data byte; all multi-byte values are little-endian.
 */
final class Frame extends Packet {

	static final int HEADER = 6;

	Frame(byte[] data) {
		super(data);
	}

	static Frame create(Category category, int code, Operation kind, int address, byte[] payload) {
		byte[] buffer = new byte[HEADER + payload.length];
		buffer[0] = (byte) payload.length;
		buffer[1] = (byte) (payload.length >> 8);
		buffer[2] = (byte) category.getCode();
		buffer[3] = (byte) ((code << 2) | kind.getMode());
		buffer[4] = (byte) address;
		buffer[5] = (byte) (address >> 8);
		System.arraycopy(payload, 0, buffer, HEADER, payload.length);
		return new Frame(buffer);
	}

	Category getCategory() {
		return Category.fromCode(unsignedByte(2));
	}

	int getCode() {
		return unsignedByte(3) >> 2;
	}

	Operation getKind() {
		return Operation.fromMode(unsignedByte(3));
	}

	int getAddress() {
		return readShortLE(4);
	}

	/** The number of data bytes. */
	int getLength() {
		return getSize() - HEADER;
	}

	int getUnsignedByteAt(int offset) {
		return unsignedByte(HEADER + offset);
	}

	int getShortAt(int offset) {
		return readShortLE(HEADER + offset);
	}

	int getIntAt(int offset) {
		return readIntLE(HEADER + offset);
	}

	/** A reply answers a request when group and code are the same. */
	boolean isReplyTo(Frame request) {
		return getKind().isReply() && unsignedByte(2) == request.unsignedByte(2) && getCode() == request.getCode();
	}

	@Override
	public String toString() {
		return describe(getCategory() + "/" + getCode() + " " + getKind() + " @" + getAddress(), HEADER);
	}
}
