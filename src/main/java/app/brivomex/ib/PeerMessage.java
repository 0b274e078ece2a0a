/*
 * Decodes a peer message from a BrivoMexMessage into a source, a destination, a type and seven or
 * eight data bytes, and renders it as text. parse picks the layout from getSize2: 0x0d gives eight
 * data bytes and two header bytes, 0x0c gives seven data bytes and one header byte, and any other
 * size is logged and yields null. The message carries each data byte's low seven bits, and a
 * header bit supplies bit 7. The accessors read the decoded bytes as unsigned values or
 * little-endian words.
 */
package app.brivomex.ib;

import app.collect.immutable.ByteCodec;

import java.util.logging.Logger;

public final class PeerMessage {
	
	private static final Logger logger = Logger.getLogger(PeerMessage.class.getName());

	private final int src;
	private final int dst;
	private final int type;
	private final byte[] data; 
	
	private PeerMessage(int src, int dst, int type, byte[] data) {
		this.src = src;
		this.dst = dst;
		this.type = type;
		this.data = data;
	}
	
	public static PeerMessage parse(BrivoMexMessage message) {
		final int dataSize = message.getSize2();
		// nine is true only for the 0x0d layout.
		boolean nine = dataSize == 0x0d;
		if (!nine && dataSize != 0x0c) {
			logger.fine("Unknown peer message with dataSize " + dataSize);
			return null;
		}
		
		int source = message.get(0); 
		int destination = message.getWord(1, 2);
	
		byte[] data;
		int type;
		if (nine) {
			int header = message.get(3);   /* type bits and high data bits are spread over two header bytes */
			int header2 = message.get(8);
			// Bits 4-6 of header become type bits 0-2, and bits 4-6 of header2 become type bits
			// 3-5. For example, header 0x30 and header2 0x10 give 0x08 | 0x03 = 0x0b.
			type = (header2 & 0x70) >>> 1 | (header & 0x70) >>> 4;
			
			// Header bits 0-3 set bit 7 of data bytes 0-3, and header2 bits 0-3 do the same for
			// bytes 4-7. For example, header bit 0x02 shifted left by 6 gives 0x80 on byte 1.
			data = new byte[] { 
					(byte) (message.get(4) | ((header & 0x01) << 7)),
					(byte) (message.get(5) | ((header & 0x02) << 6)),
					(byte) (message.get(6) | ((header & 0x04) << 5)),
					(byte) (message.get(7) | ((header & 0x08) << 4)),
					(byte) (message.get(9) | ((header2 & 0x01) << 7)),
					(byte) (message.get(10) | ((header2 & 0x02) << 6)),
					(byte) (message.get(11) | ((header2 & 0x04) << 5)),
					(byte) (message.get(12) | ((header2 & 0x08) << 4)) 
			};
		} else {
			int header = message.get(4);
			type = message.get(3);
			// Header bit n becomes bit 7 of data byte n, for n from 0 to 6.
			data = new byte[] { 
					(byte) (message.get(5) | ((header & 0x01) << 7)),
					(byte) (message.get(6) | ((header & 0x02) << 6)),
					(byte) (message.get(7) | ((header & 0x04) << 5)),
					(byte) (message.get(8) | ((header & 0x08) << 4)),
					(byte) (message.get(9) | ((header & 0x10) << 3)),
					(byte) (message.get(10) | ((header & 0x20) << 2)),					
					(byte) (message.get(11) | ((header & 0x40) << 1)) 
			};
		}
		return new PeerMessage(source, destination, type, data);
	}

	/*
	 * Append message as readable text to a StringBuilder
	 */
	public void appendTo(StringBuilder sb) {	
		sb.append("Peer src=").append(src); 
		// The destination is printed in hex, then its low byte and the byte above it are printed
		// escaped.
		sb.append(", dst=0x"); ByteCodec.appendHexLong(sb, dst, 2); sb.append('('); ByteCodec.appendEscaped(sb, (byte) dst); ByteCodec.appendEscaped(sb, (byte) (dst >> 8)); sb.append(')');
		sb.append(", type=0x"); ByteCodec.appendHexLong(sb, type, 1);
		sb.append(", data=0x"); ByteCodec.appendHexBytes(sb, data, 0, data.length);
	}

	public int getByte(int off) {
		// Masked to 0..255. An off outside the data length throws ArrayIndexOutOfBoundsException.
		return data[off] & 0xff;
	}
	
	public int length() {
		return data.length;
	}

	public int getWord(int off) {
		// Little-endian: bytes 0x34, 0x12 at off and off+1 give 0x1234. off+1 must be below
		// length().
		return getByte(off + 1) << 8 | getByte(off);
	}

	public int getCommand() {
		return type;
	}

	/**
	 * Peer messages to the Intellibox are addressed to the device 'I', 'B' (see IbSession's peer
	 * requests); parse joins the two 7-bit destination bytes.
	 */
	public boolean isIntellibox() {
		// 'I' is 0x49 and 'B' is 0x42, so the expected value is 0x42 << 7 | 0x49 = 0x2149.
		return dst == ('I' | 'B' << 7);
	}

	public boolean hasSevenDataBytes() {
		// True only for the 0x0c layout.
		return length() == 7;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(32);
		appendTo(sb);
		return sb.toString();
	}

}
