package app.station.slx;

import app.collect.immutable.ByteCodec;
import app.packet.Packet;

/**
 * Brarevan bus message.
 */
public final class BusMessage extends Packet {
	/** Bus number. */
	private final byte bus;

	/**
	 * The bytes hold only the address (with the write flag in bit 7) and the value. The bus is
	 * kept as a byte, so only -128..127 read back unchanged.
	 */
	BusMessage(int bus, byte[] array) {
		super(array);
		this.bus = (byte) bus;
	}

	// -------------------------------------------------------------------------
	// Creation
	// -------------------------------------------------------------------------

	/** Create set bus message. */
	public static BusMessage createSetMessage(int bus, int addr, int data) {
		// Bit 7 of the address byte marks a write, so addresses are limited to 0..127.
		byte[] buf = { (byte) (addr | 0x80), (byte) data };
		return new BusMessage(bus, buf);
	}

	/** Create bus message for incoming data. */
	public static BusMessage createReadMessage(int bus, int addr, int data) {
		// Clearing bit 7 makes incoming data read as a non-write even if the station set it.
		byte[] buf = { (byte) (addr & 0x7F), (byte) data };
		return new BusMessage(bus, buf);
	}

	/**
	 * The value byte stays 0 and bit 7 stays clear, so the port sends this as a read request.
	 */
	public static BusMessage createRequestMessage(int bus, int addr) {
		byte[] buf = new byte[2];
		buf[0] = (byte) (addr & 0x7F);
		return new BusMessage(bus, buf);
	}

	// -------------------------------------------------------------------------
	// Interpretation
	// -------------------------------------------------------------------------

	/**
	 * Get bus address.
	 * 
	 * @return bus address
	 */
	public int getBus() {
		return bus;
	}

	public int getValue() {
		return unsignedByte(1);
	}

	// -------------------------------------------------------------------------
	// Comparisons
	// -------------------------------------------------------------------------

	/**
	 * Compare bus and address.
	 * 
	 * @param other other message to compare with
	 * @return true when both messages have the same bus and address
	 */
	public boolean isSameAddress(BusMessage other) {
		// Value and write flag are ignored, so a station's reply matches the request for the same
		// bus and address.
		return getBus() == other.getBus() && getAddress() == other.getAddress();
	}

	// -------------------------------------------------------------------------
	// Properties
	// -------------------------------------------------------------------------

	public boolean isWrite() {
		return (unsignedByte(0) & 0x80) != 0;
	}

	public int getAddress() {
		return unsignedByte(0) & 0x7F;
	}

	// -------------------------------------------------------------------------
	// Output
	// -------------------------------------------------------------------------

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Bus=");
		sb.append(getBus());
		sb.append(", Address=");
		sb.append(getAddress());
		sb.append(", Value=");
		ByteCodec.appendBinary(sb, getValue(), 8);
		if (isWrite()) {
			sb.append(" (W)");
		}
		return sb.toString();

	}
}
