/*
 * Wraps one HSI-88 message as raw bytes whose first byte is the type code. The reader builds
 * messages from its buffer with slice, while requests are built with ofType or ofTypeAndValues.
 */
package driver.v4;

import app.packet.Packet;
import app.text.TextEncoding;

public final class HsiMessage extends Packet {
	
	private HsiMessage(byte[] data) {
		super(data);
	}
	
	/**
	 * Copies the bytes, so the reader's reused buffer can be overwritten later. A size of zero or
	 * less gives null.
	 */
	public static HsiMessage slice(byte[] data, int off, int size) {
		if (size <= 0)
			return null;
		byte[] tmp = new byte[size];
		for(int i = 0; i < size; i++)
			tmp[i] = data[off + i];
		return new HsiMessage(tmp);
	}
	
	public static HsiMessage ofType(HsiMessageType type) {
		byte[] msg = new byte[1];
		msg[0] = (byte) type.getCode();
		return new HsiMessage(msg);
	}

	public static HsiMessage ofTypeAndValues(HsiMessageType type, int... values) {
		byte[] msg = new byte[1 + values.length];
		msg[0] = (byte) type.getCode();
		for (int i = 0; i < values.length; i++) {
			// Only the low eight bits of each value are kept, so CONFIG with 2, 1, 0 gives the
			// bytes 's', 2, 1, 0.
			msg[i + 1] = (byte) values[i];
		}
		return new HsiMessage(msg);
	}
	
	public HsiMessageType getType() {
		// fromCode lower-cases the first byte, so 'V' also maps to VERSION.
		return HsiMessageType.fromCode(unsignedByte(0));
	}

	public String getText() {
		return decodeString(0, getSize(), TextEncoding.LATIN1);
	}
	
	@Override
	public String toString() {
		HsiMessageType type = getType();
		return describe(type != null ? type.name() : "???", 0);
	}
	
}
