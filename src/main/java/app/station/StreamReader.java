package app.station;

import app.packet.Packet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data reader base class
 */
public abstract class StreamReader<M extends Packet> implements MessageReader<M> {

	/**
	 * The data source
	 */
	protected final InputStream in;

	/**
	 * Construction
	 * @param reader The source for the encoded input
	 */
	protected StreamReader(InputStream reader) {
		in = reader;
	}

	/**
	 * Number of available characters
	 * @return This implementation delegates to the reader
	 */
	public final int available() throws IOException {
		return in.available();
	}

	/**
	 * Fetches a single byte from the input
	 * @return The read value, from 0 to 255
	 * @throws IOException  On errors or if the end of the stream has been reached.
	 */
	protected final int readByte()
			throws IOException {
		// InputStream.read() returns a negative value at end of stream. That is turned into an
		// EOFException, so callers never receive -1.
		final int ch = in.read();
		if ( ch < 0 ) {
			throw new java.io.EOFException("No protocol input");
		}
		return ch;
	}

	/**
	 * Fetches the required, resp. number of remaining, characters from the input.
	 * Note that encoding of the characters is done by the implementing subclass.
	 * @param buffer The target buffer
	 * @param offset The start offset
	 * @param amount The number of characters to read
	 * @return The number of characters really read.
	 * @throws IOException  On errors
	 */
	protected final int readFully(byte[] buffer, int offset, int amount)
			throws IOException {
		int off = 0;
		while ( off < amount ) {
			// read() may return fewer bytes than asked for, so the loop repeats until amount bytes
			// arrive. The result is always amount, and 0 when amount is 0.
			final int readCount = in.read(buffer,offset+off,amount-off);
			if ( readCount < 0 ) {
				throw new EOFException("Reader input ended");
			}
			off += readCount;
		}
		return off;
	}

	/**
	 * Reads a 2-byte big-endian short value
	 * @return The value as integer
	 * @throws IOException  On errors
	 */
	protected final int readShortBigEndian()
			throws IOException {
		// The first byte is the high byte: 0x12, 0x34 gives 0x1234 = 4660.
		int k = readByte();
		k <<= 8;
		return k|readByte();
	}

	/**
	 * Reads a 2-byte little-endian short value
	 * @return The value as integer
	 * @throws IOException  On errors
	 */
	protected final int readShortLittleEndian()
			throws IOException {
		// The first byte is the low byte: 0x12, 0x34 gives 0x3412 = 13330.
		int k = readByte();
		return k|(readByte()<<8);
	}

	/**
	 * Skips the specified number of characters
	 * @param count The number of characters to skip
	 * @throws IOException  On errors
	 */
	protected final void skip(int count)
			throws IOException {
		// A zero or negative count skips nothing.
		if ( count > 0 ) {
			long remaining = count;
			while ( remaining > 0 ) {
				final long skipped = in.skip(remaining);
				if ( skipped > 0 ) {
					remaining -= skipped;
				} else {
					readByte();
					remaining--;
				}
			}
		}
	}
}
