/*
 * RC-Link packet whose first byte is the opcode, with data offsets counted after it. The top three
 * bits of a request opcode decide whether a reply is expected and which reply opcode matches it;
 * RcTalkChannel.exchange uses this pairing.
 */
package app.core.control.station.rclink;

import app.packet.SizedPacket;

public final class RcLinkMessage extends SizedPacket {
	
	private RcLinkMessage(byte[] data) {
		super(data);
	}

	public static RcLinkMessage slice(byte[] buffer, int off, int length) {
		// A zero length gives null, so a bare 0xff terminator produces no message.
		if (length <= 0) {
			return null;
		}
		
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = buffer[off + i];
		}
		return new RcLinkMessage(data);
	}

	public static RcLinkMessage singleByte(int value) {
		return new RcLinkMessage(new byte[] { (byte) value });
	}

	public final int dataByte(int off) {
		// Data offset 0 is the byte after the opcode.
		return unsignedByte(off + 1);
	}

	public final int dataWord(int off) {
		return readShortBE(off + 1);
	}

	public int opcode() {
		// opcode == firstByte
		return unsignedByte(0);
	}

	public boolean expectsResponse() {
		return switch (opcode() & 0xe0) {
		// For example, 0x60 & 0xe0 = 0x60 expects a reply, while 0x21 & 0xe0 = 0x20 does not.
		case 0x40, 0x60, 0xa0 -> true;
		default -> false;
		};
	}

	public boolean answeredBy(RcLinkMessage message) {
		int reply = message.opcode();
		// Only 0x60 itself is paired with the system reply 0xfd. Other opcodes from 0x60 to 0x7f
		// match nothing.
		if (opcode() == 0x60) {
			return reply == 0xfd;
		}
		return switch (opcode() & 0xe0) {
		case 0x40 -> reply == 0xfc;
		case 0xa0 -> reply == 0xd1;
		default -> false;
		};
	}

	@Override
	public String toString() {
		return describe("RC-Link", 0);
	}
	
	/*
	 * The first byte is the opcode and is not counted as data
	 */
	@Override
	public final int getSize2() {
		return getSize() - 1;
	}

}
