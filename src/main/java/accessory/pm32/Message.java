package accessory.pm32;

import app.packet.TypedPacket;
import app.station.Checksums;

/**
 * OC32 message. The message consists of:
 * <ul>
 * <li>header byte with the module in bits 2 to 5 and the flag 0x40 for timed
 * messages</li>
 * <li>size byte with the data size in the lower four bits and the flag 0x10
 * if an address byte follows</li>
 * <li>the optional address byte</li>
 * <li>a list of data bytes with the highest bit set</li>
 * <li>the checksum</li>
 * </ul>
 * 
 */
public final class Message extends TypedPacket {

	/**
	 * Create new Instance
	 * 
	 * @param data
	 *            The data
	 */
	Message(byte[] data) {
		super(data);
	}

	/**
	 * Create new message for module
	 * 
	 * @param module
	 *            The module or &lt; 0 for a message without address
	 * @param address
	 *            The address
	 * @param set
	 *            <code>true</code> for timed messages
	 * @param command
	 *            The command sequence
	 * @return The message
	 */
	public static final Message create(int module, int address, boolean set,
			int... command) {
		if (module < 0) {
			return createModuleMessage(address, set, command);
		}
		int size = command != null ? command.length : 0;
		if (size > 15) {
			throw new IllegalArgumentException("Message size to big " + size);
		}
		if (module > 15) {
			throw new IllegalArgumentException("Channel out of range " + module);
		}

		int offset = 2 + size;
		// Module in bits 2-5 and the low two bits set, plus 0x40 when timed. Module 5 gives 0x17,
		// or 0x57 when timed.
		int h1 = ((module & 0xf) << 2) | (set ? 0x40 | 3 : 3);
		// 0xf0 includes the 0x10 flag, so hasAddress() is true. The size fits in 4 bits, hence at
		// most 15 data bytes.
		int h2 = 0xf0 | (size & 0xf);

		// Layout: header, size byte, address, data, checksum. That makes size + 4 bytes.
		byte[] data = new byte[offset + 2];
		data[0] = (byte) h1;
		data[1] = (byte) h2;
		// Only the low 7 bits of the address are read back by getType.
		data[2] = (byte) (address | 0x80);
		for (int i = 0; i < size; i++) {
			// Data bytes carry 7 bits, with the high bit always set.
			data[i + 3] = (byte) ((command[i] & 0x7f) | 0x80);
		}
		// Covers every byte before the checksum.
		data[offset + 1] = checksum(data, 0, offset + 1);

		return new Message(data);
	}

	/**
	 * Create new message without address.
	 * 
	 * @param address
	 *            The module
	 * @param set
	 *            <code>true</code> for timed messages
	 * @param command
	 *            The command sequence
	 * @return The message
	 */
	public static final Message createModuleMessage(int address, boolean set,
			int... command) {
		int size = command != null ? command.length : 0;
		if (size > 15) {
			throw new IllegalArgumentException("Message size to big " + size);
		}
		if (address < 0 || address > 15) {
			throw new IllegalArgumentException("Module out of range " + address);
		}

		int offset = 1 + size;
		int h1 = ((address & 0xf) << 2) | (set ? 0x40 | 3 : 3);
		// 0xe0 leaves 0x10 clear, so there is no address byte and the array is size + 3 bytes
		// long.
		int h2 = 0xe0 | (size & 0xf);

		byte[] data = new byte[offset + 2];
		data[0] = (byte) h1;
		data[1] = (byte) h2;
		for (int i = 0; i < size; i++) {
			data[i + 2] = (byte) ((command[i] & 0x7f) | 0x80);
		}
		data[offset + 1] = checksum(data, 0, offset + 1);

		return new Message(data);
	}

	/**
	 * Create a new instance for a specific range of a longer message
	 * 
	 * @param packet
	 *            The packet
	 * @param offset
	 *            The start offset
	 * @param size
	 *            The size
	 * @return The new instance
	 */
	static final Message copyOf(byte[] packet, int offset, int size) {
		// The caller must keep offset + size inside the packet; otherwise array access throws.
		byte[] info = new byte[size];
		for (int i = 0; i < size; i++) {
			info[i] = packet[offset + i];
		}
		return new Message(info);
	}

	/**
	 * Calculate the checksum
	 * 
	 * @param bytes
	 *            The data
	 * @param offset
	 *            The start
	 * @param count
	 *            The length
	 * @return The checksum
	 */
	public static byte checksum(byte[] bytes, int offset, int count) {
		// The two's complement of the sum, with bit 7 forced like the data bytes.
		return (byte) ((~Checksums.sum(bytes, offset, count) + 1) | 0x80);
	}

	/**
	 * Get byte value at index
	 * 
	 * @param index
	 *            The index
	 * @return Value
	 */
	@SuppressWarnings("hiding")
	public int getDataByte(int index) {
		// The index is relative to the data start, unlike getByte, which is absolute.
		return unsignedByte(getDataOffset() + index) & 0x7F;
	}

	/**
	 * Get the offset where the data starts
	 * 
	 * @return Start offset
	 */
	public int getDataOffset() {
		return hasAddress() ? 3 : 2;
	}

	/**
	 * Get message type
	 * 
	 * @return The type
	 */
	@Override
	@SuppressWarnings("hiding")
	public int getType() {
		return hasAddress() ? (unsignedByte(2) & 0xff) & 0x7f
				: getModule();
	}

	/**
	 * Get string. The characters are read until <code>maxLength</code> has been
	 * read or a zero byte is found, returns an empty string if no bytes have
	 * been read.
	 * 
	 * @param offsetInString
	 *            The start offset
	 * @param maxLength
	 *            The maximum bytes or 0 for no limit
	 * @return The string which can be empty
	 */
	@SuppressWarnings("hiding")
	public String getString(int offsetInString, int maxLength) {
		char[] buffer;
		int size;

		size = getSize2() - offsetInString;
		int offset = getDataOffset() + offsetInString;
		// A limit of 0, or one past the remaining data, reads to the end of the data.
		if (maxLength <= 0 || maxLength >= size) {
			maxLength = size;
		}
		buffer = new char[maxLength];
		int i;
		for (i = 0; i < maxLength; i++) {
			int b = unsignedByte(offset + i) & 0xff;
			b &= 0x7F;
			if (b == 0) {
				break;
			}
			buffer[i] = (char) b;
		}
		return i == 0 ? "" : new String(buffer, 0, i);
	}

	/**
	 * Get the origin address
	 * 
	 * @return The address
	 */
	@SuppressWarnings("hiding")
	public int getAddressOrMinusOne() {
		return hasAddress() ? (unsignedByte(2) & 0xff) & 0x7f : -1;
	}

	/**
	 * Get the module
	 * 
	 * @return The module
	 */
	@SuppressWarnings("hiding")
	public int getModule() {
		return (unsignedByte(0) & 0xff) >>> 2 & 0xf;
	}

	/**
	 * Get the data byte at specific index
	 * 
	 * @param index
	 *            The index
	 * @return Data
	 */
	@SuppressWarnings("hiding")
	public int getByte(int index) {
		return unsignedByte(index) & 0x7f;
	}

	/**
	 * Check if message is an address message
	 * 
	 * @return Flag
	 */
	public boolean hasAddress() {
		return (unsignedByte(1) & 0xff & 0x10) != 0;
	}

	/**
	 * Check if message is timed
	 * 
	 * @return Flag
	 */
	public boolean isTimed() {
		return (unsignedByte(0) & 0xff & 0x40) != 0;
	}

	/**
	 * Get the size
	 * 
	 * @return The size
	 */
	@Override
	@SuppressWarnings("hiding")
	public int getSize2() {
		// The low four bits of the size byte, 0 to 15, not the packet length.
		return (unsignedByte(1) & 0xff) & 0x0f;
	}

	@Override
	public String toString() {
		// The length of the whole packet, including header and checksum.
		int dataSize = getSize();

		StringBuilder sb = new StringBuilder(32 + (dataSize * 3));
		sb.append("Message (");
		sb.append(dataSize);
		sb.append(')');
		if (isTimed()) {
			sb.append("T");
		}
		sb.append(", Module=");
		sb.append(getModule());
		if (hasAddress()) {
			sb.append(", Address=");
			sb.append(getAddressOrMinusOne());
		}

		sb.append(", Size=");
		sb.append(getSize2());
		sb.append(" : ");
		appendBytes(sb, getDataOffset());
		return sb.toString();
	}
}
