package app.cache2;

import app.packet.SizedPacket;
import app.station.Packet2;
import app.codec.BaseAlphabetCodec;

/**
 * µCon packet: the opcode byte followed by the data bytes.
 */
public final class Packet extends SizedPacket {
	private final Opcode opcode;
	
	private Packet(Opcode op) {
		super(new byte[] { (byte) op.getCode() });
		this.opcode = op;
	}
	
	Packet(byte[] payload) {
		super(payload);
		// An empty payload has no opcode byte and maps to UNKNOWN.
		this.opcode = payload.length > 0 ? Opcode.fromCode(payload[0]) : Opcode.UNKNOWN;
	}
	
	public static Packet forOpcode(Opcode op) {
		return new Packet(op);
	}
	
	/**
	 * Layout: opcode, index, 0, character count, then one encoded byte per char. The character
	 * count is cut to 8 bits, so text longer than 255 chars gives a wrong count byte.
	 */
	public static Packet forText(Opcode op, int index,
	                             String text, BaseAlphabetCodec encoder) {
		int bytes = text.length();
		byte[] payload = new byte[4 + bytes];
		payload[0] = (byte) op.getCode();
		payload[1] = (byte) index;
		payload[2] = 0;
		payload[3] = (byte) (bytes);
		encoder.encode(text, payload, 4, bytes, (byte) '?');
		return new Packet(payload);
	}
	
	public static Packet forData(Opcode op, int... data) {
		int totalLen = data.length + 1;
		// With no data this is a single-byte packet.
		if (totalLen == 1) return forOpcode(op);

		byte[] payload = new byte[totalLen];
		payload[0] = (byte) op.getCode();
		for (int i = 1; i < totalLen; i++) {
			// Each value keeps only its low 8 bits, e.g. 0x1FF is sent as 0xFF.
			payload[i] = (byte) data[i - 1];
		}
		return new Packet(payload);
	}
	
	
	/** Data size without the header. */
	@Override
	public final int getSize2() {
		return getSize() - getHeaderLength();
	}
	
	public final int getHeaderLength() {
		// ACK and NACK carry a second byte ahead of the data, so data byte 0 sits at index 2.
		return opcode == Opcode.ACK || opcode == Opcode.NACK ? 2 : 1;
	}
	
	public int getDataByte(int index) {
		return unsignedByte(getHeaderLength() + index);
	}
	
	/**
	 * Reads a 16-bit big-endian value that starts at data byte index.
	 */
	public int getUnsignedByte(int index) {
		return readShortBE(getHeaderLength() + index);
	}
	
	public static Packet forTrack(Packet2 packet) {
		int trackPacketSize = packet.getSize();
		byte[] payload = new byte[2 + trackPacketSize];
		payload[0] = (byte) Opcode.GENERATE_TRACK_PACKET.getCode();
		// The body value goes in the top two bits and the size in the low six. For example, body 1
		// and size 5 give 0x45. The size must stay below 64 to keep clear of the body bits.
		payload[1] = (byte) (packet.getBody().getValue() << 6 | trackPacketSize);
		packet.fillPayload(payload, 2, trackPacketSize);
		return new Packet(payload);
	}
	
	public Opcode getOpcode() {
		return opcode;
	}
	
	/**
	 * Unwraps the response opcode in the ACK message.
	 * 
	 * @return response opcode.
	 */
	public Opcode getResponseOpcode() {
		// The second byte of an ACK names the opcode it answers.
		return opcode == Opcode.ACK ? Opcode.fromCode(unsignedByte(1)) : opcode;
	}

	/**
	 * Unwraps the response opcode in the ACK message (the 2nd byte) and checks it
	 * against the opcode of the request.
	 * 
	 * @return {@code true} if this packet is the response to the packet.
	 */
	public boolean isResponseTo(Packet another) {
		// Either the request's reply code or its own code counts as a match. BOOSTER_ON therefore
		// accepts 0 or 0x90.
		return opcode == Opcode.ACK &&
		       getSize() > 1 &&
				(another.getOpcode().getReplyCode() == unsignedByte(1) ||
				 another.getOpcode().getCode()      == unsignedByte(1));
	}
	
	@Override
	public int hashCode() {
		return opcode.getCode();
	}
	
	@Override
	public String toString() {
		return describe(opcode.name(), 0);
	}
}
