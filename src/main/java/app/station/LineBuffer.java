package app.station;

import app.io.PrefetchInputStream;
import app.packet.Packet;
import app.text.TextEncoding;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Non-blocking buffering input filter with encoding.
 */
public abstract class LineBuffer<M extends Packet> extends StreamReader<M> {
	
	/**
	 * Logger for low-level data parsing.
	 */
	private static final Logger logger = Logger.getLogger(LineBuffer.class.getName());

	/**
	 * How to decode the (raw) data
	 */
	protected final TextEncoding decoder;
	
	/**
	 * Internal buffer for data fetched from the input.
	 * Expands if the capacity is too small while reading bytes from the input.
	 */
	protected byte[] buffer;

	/**
	 * Construction. The initial buffer size is 128
	 * @param reader The non-blocking source
	 * @param decoder The string decoding/encoding facility to use
	 */
	public LineBuffer(PrefetchInputStream reader, TextEncoding decoder) {
		this(reader,decoder,128);
	}

	/**
	 * Construction
	 * @param reader The non-blocking source
	 * @param decoder The string decoding/encoding facility to use
	 * @param bufferSize The start capacity of the buffer.
	 */
	public LineBuffer(PrefetchInputStream reader, TextEncoding decoder, int bufferSize) {
		super(reader);
		this.decoder = decoder;
		buffer = new byte[bufferSize];
	}

	/**
	 * Expands the buffer to twice its current length.
	 * @return The new size.
	 */
	private int growBuffer() {
		final byte[] old = buffer;
		// The length doubles each time, for example 128 → 256 → 512. The existing bytes are copied
		// to the same positions.
		final int size = old.length << 1;
		final byte[] bigger = new byte[size];
		System.arraycopy(old,0,bigger,0,old.length);
		buffer = bigger;
		if ( logger.isLoggable(Level.CONFIG) ) {
			logger.config("Buffer adapted to "+old.length+" bytes");
		}
		return size;
	}
	
	/**
	 * Creates a character string from an extracted buffer
	 * @param start The start index of the extracted bytes
	 * @param end   The end index of the extracted bytes
	 * @return The corresponding string
	 */
	protected final String decodeString(int start, int end) {
		return decoder.decodeRange(buffer,start,end);
	}
	
	/**
	 * Checks the input for an end-of-line sequence.
	 * If none is found in the current buffer, the next
	 * character blocks are read.
	 * @param start The start index
	 * @return The end of line index, if found, or -1 on error.
	 */
	protected final int findLineEnd(int start) {
		// Bytes are appended after start until the last byte read is LF (10). A CR (13) just
		// before it is dropped. For "ab\r\n" start ends at 4, limit is 3, then 2, so the line is
		// bytes 0 to 2.
		int allowed = buffer.length - start;
		int count = scanBytes(start,allowed);
		int limit;
		// A read of zero bytes, or an error (-1), ends the search with -1.
		while ( count > 0 ) {
			start += count;
			if ( buffer[start - 1] == 10 ) {
				// line end exists, mark data storable
				limit = start - 1;
				if ( limit > 0 ) {
					if ( buffer[limit - 1] == 13 ) {
						--limit;
					}
				}
				return limit;  // Index of the line end, excluding the line break
			}
			// When the buffer is full without a line end, it is doubled and reading continues
			// after the bytes already held.
			if ( start >= allowed ) {
				allowed = growBuffer();
			}
			count = scanBytes(start,allowed - start);
		}
		return -1; // no line found
	}

	/**
	 * Reads subsequent bytes from the stream.
	 * @param start  The start index of the target buffer
	 * @param amount The maximum available space in the buffer
	 * @return The number of bytes read, or -1 on errors.
	 */
	protected final int scanBytes(int start,int amount) {
		// The cast holds because both constructors accept only a PrefetchInputStream.
		return ((PrefetchInputStream)in).readLine(buffer, start, amount);
	}
	
	/**
	 * Fetches a complete (encoded) String line from the stream.
	 * @return The next line, or null if no further line is found.
	 */
	public final String readLine() {
		final int size = findLineEnd(0);
		// An empty line gives size 0, which is decoded rather than mapped to null.
		return size < 0 ? null : decodeString(0,size);
	}
}
