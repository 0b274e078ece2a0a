package app.io;

/**
 * Simple frame parsing for HW network packets.
 */
public enum PacketFraming {

	/** No framing, just read everything that was received. */
	NONE,

	/**
	 * Network byte order (big endian).
	 */
	LENGTH {
		@Override
		public int headerSize() {
			return 2;
		}

		@Override
		public int frame(byte[] buffer, int length) {
			// Prefix the payload with its length
			buffer[0] = (byte) (length >> 8);
			buffer[1] = (byte) (length & 0xFF);
			// Example: 300 payload bytes get the prefix 0x01, 0x2C, and 302 is returned.
			return length + 2;
		}
	},
	/**
	 * Little endian length-prefixed records; returns the length of the complete records.
	 */
	Z21 {
		@Override
		public int frame(byte[] buffer, int length) {
			if (length < 4) return 0; // Ignore
			int offset = 0;
			while (offset + 4 <= length) {
				// Each record starts with its own little-endian length, which includes its 4-byte
				// header.
				int seg = (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
				// Stops at a record under 4 bytes or one that runs past the data. With lengths 6
				// and 10 in 14 bytes, 6 is returned.
				if (seg < 4) return offset;
				if (offset + seg > length) return offset;
				offset += seg;
			}
			return offset;
		}
	};

	int headerSize() {
		return 0;
	}

	int frame(byte[] buffer, int length) {
		return length;
	}
}
