package app.elvabex;

import app.collect.immutable.Checksum;
import app.packet.PacketBuilder;
import app.text.TextEncoding;
import net.talvora.frame.Frame;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Immutable GBM16 packet.
 */
public final class Packet extends Frame {
	/**
	 * Shared by every created packet and starts at 1. Only the low 16 bits reach the header, so
	 * IDs repeat after 65536 requests.
	 */
	private static AtomicInteger requestCounter = new AtomicInteger(1);

	private Packet(byte[] envelope) {
		super(envelope);
	}

	// -------------------------------------------------------------------------
	// Short integer read & write
	// -------------------------------------------------------------------------

	private static int putShort(byte[] array, int offset, int value) {
		// Big-endian, high byte first. For example 0x1234 is written as 0x12, 0x34. Bits above 16
		// are dropped.
		byte v1 = (byte) (value >>> 8);
		array[offset++] = v1;
		array[offset++] = (byte) value;
		return offset;
	}

	// -------------------------------------------------------------------------
	// Creation
	// -------------------------------------------------------------------------

	/**
	 * Builds a packet with header, optional payload and checksum.
	 * @param cmd command field including the type bits
	 * @param id request ID
	 * @param payload the payload to be transferred, may be null
	 */
	private static Packet build(int cmd, int id, PacketBuilder payload) {
		int length = 0;
		if (payload != null) {
			length = payload.getLength();
		}

		// Layout: two start bytes, ID, payload length and command, each two bytes (8 in total),
		// then the payload, then a 4-byte checksum. An empty payload gives 12 bytes.
		int size = 8 + length + 4;
		byte[] envelope = new byte[size];

		envelope[0] = 0x02;
		envelope[1] = 0x01;

		// Header: ID, payload length, command.
		int offset = 2;
		offset = putShort(envelope, offset, id);
		offset = putShort(envelope, offset, length);
		offset = putShort(envelope, offset, cmd);
		if (length > 0) {
			payload.copyTo(envelope, offset);
			offset += length;
		}

		// set the checksum
		int crc = Checksum.compute(envelope, 0, offset);
		// The checksum covers the start bytes, the header and the payload, but not itself.
		putInt(envelope, offset, crc);
		return new Packet(envelope);
	}

	public final static Packet create(Command command) {
		return create(command, null);
	}

	public final static Packet create(Command command, PacketBuilder contents) {
		int cmd = command.getCode();
		if (!command.hasResponse()) {
			// Commands without a reply carry 0x4000. getType then sees 0x40, so isRequest is false
			// and sendAndAwaitResponse does not wait for them.
			cmd |= 0x4000;
		}

		return build(cmd, nextRequestId(), contents);
	}

	/**
	 * Copies the bytes, so the caller may reuse its buffer afterwards.
	 */
	public final static Packet wrap(byte[] array, int offset, int length) {
		byte[] envelope = new byte[length];
		for (int i = 0; i < length; i++) {
			envelope[i] = array[offset + i];
		}
		return new Packet(envelope);
	}
	/**
	 * next request ID
	 * @return next available ID
	 */
	private final static int nextRequestId() {
		return requestCounter.getAndIncrement();
	}

	// -------------------------------------------------------------------------
	// Parser
	// -------------------------------------------------------------------------

	@Override
	public int getSize2() {
		// Payload length field.
		return readShortBE(4);
	}

	/**
	 * Get packet type bits: 0x00 for requests, 0x80 for acknowledgements.
	 * 
	 * @return packet type bits
	 */
	private int getType() {
		// Byte 6 is the high byte of the command field. 0x80 here is the 0x8000 acknowledgement
		// bit and 0x40 the 0x4000 no-reply bit.
		return unsignedByte(6) & 0xC0;
	}
	
	/**
	 * Big-endian, like putShort.
	 */
	private static int putInt(byte[] array, int offset, int value) {
		byte ch = (byte) (value >>> 24);
		array[offset++] = ch;

		ch = (byte) (value >>> 16);
		array[offset++] = ch;

		ch = (byte) (value >>> 8);
		array[offset++] = ch;

		ch = (byte) value;
		array[offset++] = ch;
		return offset;
	}

	public Packet withoutPayload() {
		return withPayload(null);
	}

	/**
	 * getLength strips both type bits, so the answer carries only 0x8000, even for a request sent
	 * with 0x4000.
	 */
	public Packet withPayload(PacketBuilder payload) {
		// The acknowledgement keeps the request ID and command.
		return build(getLength() | 0x8000, getId(), payload);
	}

	/**
	 * Payload offsets are relative to byte 8, the end of the header.
	 */
	public int getPayloadByte(int index) {
		return unsignedByte(8 + index);
	}

	/**
	 * Little-endian: the byte at the highest index ends up most significant. Bytes 0x34, 0x12 with
	 * length 2 give 0x1234. Lengths above 4 shift the first bytes out.
	 */
	public int getPayloadInt(int index, int length) {
		int result = 0;
		for (int i = length - 1; i >= 0; --i) {
			result <<= 8;
			result |= unsignedByte(8 + index + i);
		}
		return result;
	}
	
	/**
	 * Decodes the string at the given payload offset using its stored length.
	 */
	public String getPayloadString(int offset) {
		return getPayloadString(offset, getPayloadStringLength(offset));
	}

	public int getPayloadStringLength(int offset) {
		return getStringLength(offset + 8);	
	}
	
	public int getPayloadShort(int index) {
		return (short) readShortBE(index + 8);	
	}
	
	/**
	 * Decodes a Latin-1 string from the payload.
	 * @param index starting index in the payload
	 * @param length number of bytes to decode
	 * @return decoded string, empty if length is not positive
	 */
	public String getPayloadString(int index, int length) {
		if (length <= 0) {
			return "";
		}
		return decodeString(8 + index, length, TextEncoding.LATIN1);
	}
	
	public int getPayloadUnsignedShort(int index) {
		return readShortBE(index + 8);	
	}
	
	/**
	 * A request id.
	 * 
	 * @return packet id
	 */
	public int getId() {
		return readShortBE(2); // 2 and 3
	}


	public Command getCommand() {
		return Command.fromCode(getLength());
	}
	
	/**
	 * @return command field without the type bits
	 */
	public int getLength() {
		// Returns the command code that getCommand looks up, not a byte count.
		return readShortBE(6) & ~0xC000;
	}

	public boolean isRequest() {
		return getType() == 0;
	}

	public boolean isAck() {
		return getType() == 0x80;
	}

	public boolean isResponseTo(Packet request) {
		return isAck() && getId() == request.getId();
	}

	// -------------------------------------------------------------------------
	// Textual representation
	// -------------------------------------------------------------------------

	@Override
	public String toString() {
		return describe("GBM16", 0);
	}
}
