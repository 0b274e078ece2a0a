package app.collect.immutable;

/**
 * Table of 8 bit checksum values for every byte 0-255.
 * <p>
 * The table is built bit-reflected from the generator polynomial.
 * {@link #hash(byte[], int, int)} starts with the seed and substitutes
 * every input byte xor the running checksum.
 */
public final class ChecksumTable {
	
	/** Includes leading zero substitute */
	private static int TABLE_SIZE = 256;
	
	/** Value dependent table substitution */
	private final byte[] table;
	/** first shift, g(x) */
	private final int seed; // unsigned




    /**
     * Only the low 8 bits of poly and init take effect, since both are narrowed to byte.
     */
    public static ChecksumTable create(int poly, int init) {
    	byte[] table = new byte[TABLE_SIZE];
    	for (int i = 0; i < TABLE_SIZE; i++) {
    		byte crc = (byte)BitCounts.reverse8(i); // f(x)x^8, like i << 8
    		for (int j = 0; j < 8; j++) {
    			// shift 8 long zeroes to i on MSB (Java 0x80)
    			crc = (crc < 0) ? (byte)((crc << 1) ^ poly) : (byte)(crc << 1);
    		}
    		// Reversing back after the MSB-first division gives the bit-reflected table entry.
    		crc = (byte)BitCounts.reverse8(crc);
    		// division result mirrored on MSB
    		table[i] = crc;
    	}
    	return new ChecksumTable(table, init);
    }
    
    private ChecksumTable(byte[] table, int seed) {
    	this.table = table;
    	this.seed = seed;
    }

	/**
	 * Masking with 255 maps sign-extended negative bytes to indexes 128-255.
	 */
	public byte substitute(int input) {
		return table[input & 255];
	}

	/**
	 * @param buffer input array
	 * @param offset first value to take
	 * @param length number of values
	 */
	public byte hash(byte[] buffer, int offset, int length) {
		// Each call starts from the seed again; a zero length returns the seed's low byte.
		byte crc = (byte)seed;
		for (int i = 0; i < length; i++) {
			int value = buffer[offset + i];
			crc = substitute(crc ^ value);
		}
		return crc;
	}

	public int getSeed() {
		return seed;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("Init=").append(seed);
		for (int i = 0; i < TABLE_SIZE; i++) {
			buf.append('\n').append(i).append('=');
			ByteCodec.appendHex(buf, table[i]);
		}
		return buf.toString();
	}

}
