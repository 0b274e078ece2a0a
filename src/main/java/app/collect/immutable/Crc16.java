package app.collect.immutable;

/**
 * CRC-16-CCITT calculation with polynomial 0x1021, by default initialised with 0xFFFF.
 */
public final class Crc16 {
	
	private final int seed;

	/** 16 bit crc initialised with 0xFFFF */
	public Crc16() {
		this(0xffff);
	}

	public Crc16(int init) {
		this.seed = init;
	}

	public short checksum(byte[] buffer) {
		return update(buffer, 0, buffer.length);
	}

	public short update(byte[] buffer, int offset, int length) {
		// Every call starts again from the seed, so results of separate chunks do not chain.
		int crc = seed;
		for (int i = 0; i < length; i++) {
			int data = buffer[offset + i];
			data ^= crc >>> 8;
			// Masking drops both the sign extension of the byte and any crc bits above 16.
			data &= 0x00ff;
			data ^= data >>> 4;
			crc = crc << 8 ^ data << 12 ^ data << 5 ^ data;
		}
		// Bits above 16 pile up in the int; only the low 16 are returned.
		return (short)crc;
	}
	
}
