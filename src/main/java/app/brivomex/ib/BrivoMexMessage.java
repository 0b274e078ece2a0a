/*
 * Builds, parses and reads bus messages that begin with an opcode and end with a checksum making
 * the XOR of all bytes 0xFF. Each factory checks that the opcode's table length fits its layout
 * and masks payload bytes to 7 bits. Where a value needs bit 7, the factory gathers those high
 * bits into a separate mask byte. Readers such as get, getWord and getImmPacket address the
 * payload relative to the opcode's code length and undo that packing.
 */
package app.brivomex.ib;

import app.packet.SizedPacket;
import app.station.Checksums;
import calnevan.vendor.DccPacket;
import app.loco.XpressNetMessage;
import app.p50x.OpCode;

public final class BrivoMexMessage extends SizedPacket {

	private final LocoOpcode opcode;

	private BrivoMexMessage(byte[] data) {
		super(data);
		// Messages shorter than two bytes get UNKNOWN, since the opcode lookup reads bytes 0 and
		// 1.
		this.opcode = data.length > 1 ? LocoOpcode.fromBytes(unsignedByte(0), unsignedByte(1)) : LocoOpcode.UNKNOWN;
	}

	public static final BrivoMexMessage withValue(LocoOpcode type, int address) {
		// Splits the value into two 7-bit halves, e.g. 300 becomes 44 and 2; getWord(…)
		// reassembles it as 44 | 2 << 7.
		return withArgs(type, address & 0x7F, (address >>> 7) & 0x7F);
	}

	public static final BrivoMexMessage withArgs(LocoOpcode type, int data1, int data2) {
		int length = type.getLength();

		if (length != 4) {
			throw new IllegalArgumentException("Cannot create message of length " + length
											   + " for " + type.name());
		}

		byte[] data = new byte[length];
		data[0] = (byte) type.getCode();
		data[1] = (byte) (data1 & 0x7F);
		data[2] = (byte) (data2 & 0x7F);
		// The complement of the XOR of the preceding bytes makes the XOR over the whole message
		// 0xFF, the value parse accepts.
		data[3] = (byte) (~Checksums.xor(data, 0, data.length - 1));

		return new BrivoMexMessage(data);
	}

	public static final BrivoMexMessage withFourArgs(LocoOpcode type, int a, int b, int c, int d) {
		int length = type.getLength();

		if (length != 6) {
			throw new IllegalArgumentException("Cannot create message of length " + length
											   + " for " + type.name());
		}

		byte[] data = new byte[length];
		data[0] = (byte) type.getCode();
		data[1] = (byte) (a & 0x7F);
		data[2] = (byte) (b & 0x7F);
		data[3] = (byte) (c & 0x7F);
		data[4] = (byte) (d & 0x7F);
		data[5] = (byte) (~Checksums.xor(data, 0, data.length - 1));

		return new BrivoMexMessage(data);
	}

	public static final BrivoMexMessage parse(XpressNetMessage value) {
		int length = value.getSize2();

		if (length == 0) return null;

		byte[] data = new byte[length];
		value.copyDataTo(0, data, 0, data.length);

		// Only the low byte of the XOR is compared; changing any single byte alters it, so such
		// input yields null.
		return (Checksums.xor(data, 0, length) & 255) != 255 ? null : new BrivoMexMessage(data);
	}

	public static final BrivoMexMessage createImmPacket(DccPacket dccData) {
		LocoOpcode type = LocoOpcode.IMM_PACKET;
		int length = type.getLength();

		byte[] data = new byte[length];
		// Bit 5 starts set; bits 0 to n-1 then record which DCC bytes had bit 7, e.g. DCC bytes
		// 0x03, 0x3F, 0xC2 give mask 0x24 and payload byte 0x42 for the third.
		int mask = 0b1_0_0000;

		data[0] = (byte) type.getCode();
		data[1] = (byte) length;
		data[2] = 0x7F;
		// The high nibble holds the DCC byte count and the low three bits the packet length;
		// getImmPacket splits them back with >> 4 and & 7.
		data[3] = (byte) ((dccData.getSize() << 4) | (dccData.getPacketLength() & 7));

		int n = dccData.getSize();

		// the high bit of each DCC byte is moved into the mask byte
		for (int i = 0; i < n; i++) {
			int b = dccData.unsignedByte(i);
			if ((b & 0x80) != 0) mask |= 1 << i;
			data[5 + i] = (byte) (b & 0x7F);
		}

		data[4] = (byte) (mask & 0x7F);
		data[length - 1] = (byte) (~Checksums.xor(data, 0, length - 1));

		return new BrivoMexMessage(data);
	}

	static final BrivoMexMessage copyOf(byte[] buf, int offset, int length) {
		byte[] data = new byte[length];
		// Copies the bytes as given, without the checksum test that parse applies.
		for (int i = 0; i < length; i++) data[i] = buf[offset + i];
		return new BrivoMexMessage(data);
	}

	public static final BrivoMexMessage peer(int address,
			char mfg, char device, int product,
			int... otherBits) {
		LocoOpcode type = LocoOpcode.SPCL_OEM1;
		int length = type.getLength();

		byte[] data = new byte[length];
		int b1 = 0;

		data[0] = (byte) type.getCode();
		data[1] = (byte) length;
		data[2] = (byte) (address & 0x7F);
		data[3] = (byte) (mfg & 0x7F);
		data[4] = (byte) (device & 0x7F);
		data[5] = (byte) (product & 0x7F);

		int n = Math.min(7, otherBits.length);

		for (int i = 0; i < n; i++) {
			int value = otherBits[i];
			// Moves bit 7 of value i down to bit i of byte 6, so up to seven values fill bits 0 to
			// 6; values past the seventh are dropped by the min above.
			b1 |= (value & 0x80) >>> (7 - i);
			data[7 + i] = (byte) (value & 0x7F);
		}

		data[6] = (byte) (b1 & 0x7F);
		data[length - 1] = (byte) (~Checksums.xor(data, 0, length - 1));

		return new BrivoMexMessage(data);
	}

	public static final BrivoMexMessage withData(LocoOpcode type, int... values) {
		int length = type.getLength();

		// A table length of 0 marks a variable-length opcode; the computed length is capped at 127
		// so it fits the length byte below bit 7.
		if (length == 0) {
			length = values.length + 3;    // code, length and checksum
			if (length > 127)
				throw new IllegalArgumentException("Too many values for n-byte message "
												   + type.name() + " with value count " + values.length);
		}
		else if (values.length + 3 > length) {
			throw new IllegalArgumentException("Too many values for n-byte message "
											   + type.name() + " with size " + length);
		}

		byte[] data = new byte[length];

		data[0] = (byte) type.getCode();
		data[1] = (byte) length;

		for (int i = 0; i < values.length; i++)
			data[2 + i] = (byte) (values[i] & 0x7F);

		data[length - 1] = (byte) (~Checksums.xor(data, 0, length - 1));

		return new BrivoMexMessage(data);
	}

	public static final BrivoMexMessage peerCommand(int address,
			char mfg, char deviceId, OpCode op, int... otherBits) {
		LocoOpcode type = LocoOpcode.SPCL_OEM2;
		int length = type.getLength();

		int mask = 0b111_0_000;

		byte[] data = new byte[length];

		data[0] = (byte) type.getCode();
		data[1] = (byte) length;
		data[2] = (byte) (address & 0x7F);
		data[3] = (byte) (mfg & 0x7F);
		data[4] = (byte) (deviceId & 0x7F);

		int n = otherBits.length;
		// Groups 0 and 1 preset bits 4 to 6 of their head byte, and group 2 presets bit 4; the
		// other groups start at 0.
		int[] masks = new int[] {mask, mask, 0b001_0_000, 0, 0};

		// tmp holds the next byte to write, starting with the op code and then otherBits in order;
		// the 20 data slots take the op code and up to 19 extra values, with missing ones written
		// as 0.
		int i, pos, head, mm, tmp = op.getCode(), x = 0, j;

		// five groups, each one byte of high bits followed by four data bytes
		for (pos = 5, i = 0; i < 5; i++) {
			mm = masks[i] & 0b111_0_000;
			head = pos++;

			for (j = 0; j < 4; j++) {
				// Bit 7 of the group's j-th data byte lands in bit j of the head byte.
				mm |= (tmp & 0x80) >> (7 - j);
				data[pos++] = (byte) (tmp & 0x7F);
				tmp = x < n ? otherBits[x++] : 0;
			}

			data[head] = (byte) (mm & 0x7F);
		}

		data[length - 1] = (byte) (~Checksums.xor(data, 0, length - 1));

		return new BrivoMexMessage(data);
	}

	private final int getCodeValue() {
		return this.opcode.getCodeLength();
	}

	public static final BrivoMexMessage create(LocoOpcode type) {
		int length = type.getLength();

		if (length != 2) {
			throw new IllegalArgumentException("Cannot create message of length 2 for "
											   + type.name());
		}

		byte[] data = new byte[length];
		data[0] = (byte) type.getCode();
		// A two-byte message is the opcode and its complement, whose XOR is 0xFF.
		data[1] = (byte) (~data[0]);

		return new BrivoMexMessage(data);
	}


	public int get(int offset) {
		return getMaskedByte(offset + getCodeValue());
	}

	public int getId(int offset) {
		offset += getCodeValue();
		// High byte is shifted by 8, unlike getWord(int, int)'s 7, so bit 7 of the result is always
		// 0.
		return getMaskedByte(offset) | (getMaskedByte(offset + 1) << 8);
	}

	public int getWord(int offset1, int offset2) {
		int pos = getCodeValue();
		return getMaskedByte(pos + offset1) | (getMaskedByte(pos + offset2) << 7);
	}

	public LocoOpcode getOpcode() {
		return opcode;
	}

	public int getAckValue(LocoOpcode command) {
		// Returns the value byte only for a LONG_ACK whose byte 1 echoes the command code with bit
		// 7 cleared; otherwise -1.
		return opcode == LocoOpcode.LONG_ACK && (unsignedByte(1) == (command.getCode() & 0x7F))
				? unsignedByte(2) : -1;
	}

	public final int getMaskedByte(int pos) {
		return unsignedByte(pos) & 127;
	}


	public boolean isLongAck() {
		return opcode == LocoOpcode.LONG_ACK;
	}

	public boolean isBusy() {
		return opcode == LocoOpcode.BUSY;
	}

	public boolean isExtended() {
		return LocoOpcode.isExtended(getOpcode().getCode());
	}

	public DccPacket getImmPacket() {
		// Requires the 0x7F marker that createImmPacket writes; n is at most 7 because byte 3 is
		// masked to 7 bits before the shift.
		if (!opcode.isImmediate() || getMaskedByte(2) != 0x7F) return null;
		int byte3 = getMaskedByte(3);

		int n = byte3 >> 4, dccLength = byte3 & 7;
		byte[] dccData = new byte[n];

		int mask = getMaskedByte(4), msk;

		for (int i = 0; i < n; i++) {
			int nextValue = getMaskedByte(i + 5);
			// Restores bit 7 from the mask, e.g. mask 0x24 turns payload byte 0x42 at i = 2 into
			// 0xC2.
			if ((mask & (msk = 1 << i)) != 0) nextValue |= 0x80;
			dccData[i] = (byte) nextValue;
		}

		return DccPacket.wrap(dccData, dccLength);
	}

	@Override public final int getSize2() {
		return getSize() - getCodeValue() - 1;
	}

	@Override public int hashCode() {
		return opcode.getCode();
	}

	@Override public String toString() {
		DccPacket p = getImmPacket();
		return p == null ? describe(opcode.name(), 0) : p.toString();
	}
}
