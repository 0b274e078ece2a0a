/*
 * Reads from a window of a byte array between pos and end without copying, with mark/reset,
 * sub-slicing and fixed-width string fields. Empty input maps to the shared EMPTY instance.
 */
package app.io;

import app.text.TextEncoding;

import java.io.InputStream;

/**
 * Stream implementation that wraps a byte array. NOT thread safe by
 * default.
 */
public final class ByteSliceInputStream extends InputStream {

	public static final ByteSliceInputStream EMPTY = new ByteSliceInputStream(new byte[0]);

	private final byte[] data;
	private final int end;
	private int pos;
	private int markPos;

	private ByteSliceInputStream(byte[] data) {
		this.data = data;
		end = data.length;
		pos = 0;
		markPos = 0;
	}

	private ByteSliceInputStream(byte[] data, int offset, int count) {
		this.data = data;
		// end is clamped to the array length, so a count past the array's end is shortened.
		end = Math.min(offset + count, data.length);
		pos = offset;
		markPos = pos;
	}

	public static ByteSliceInputStream wrap(byte[] data) {
		return data == null || data.length == 0 ? EMPTY : new ByteSliceInputStream(data);
	}

	public static ByteSliceInputStream wrap(byte[] data, int offset, int count) {
		return count == 0 || data.length == 0 ? EMPTY : new ByteSliceInputStream(data, offset, count);
	}

	@Override
	public final int available() {
		return end - pos;
	}

	/** Creates a new instance limited to a maximum size. */
	public ByteSliceInputStream slice(int count) {
		// Consumes the slice from this stream; e.g. pos 10 with 4 bytes left, slice(6) covers
		// bytes 10 to 13 and leaves pos at 14.
		count = Math.min(count, available());
		final int offset = pos;
		pos += count;
		return wrap(data, offset, count);
	}

	/**
	 * Reads a string fragment of the determined size. Null-terminated strings
	 * has its fragment adjusted to exclude the zero padding. UTF-16 fragments
	 * are not trimmed.
	 */
	public String readString(TextEncoding enc, int size) {
		String result = "";
		if (size == 0) {
			return result;
		}
		final int avail = available();
		if (avail <= 0) {
			return result;
		}
		int offset = pos;
		size = avail < size ? avail : size;
		// pos moves over the whole field even when trailing zeros are trimmed below.
		pos += size;
		// Trailing zero bytes are trimmed only for non-UTF16 encodings; a 4-byte field holding two
		// letters and two zeros decodes two bytes.
		if (enc != TextEncoding.UTF16) {
			// ASCII or UTF-8
			while (size > 0 && (data[offset + size - 1] == 0)) {
				size--;
			}
		}
		return size == 0 ? result : enc.decodeRange(data, offset, size);
	}

	@Override
	public synchronized void mark(int readAheadLimit) {
		markPos = pos;
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public final int read() {
		if (pos >= end) {
			return -1;
		}
		// Masking returns 0 to 255 instead of a sign-extended negative byte.
		return data[pos++] & 0xFF;
	}

	@Override
	public final int read(byte[] buffer, int offset, int count) {
		if (count == 0) {
			return 0;
		}
		final int available = available();
		if (available <= 0) {
			return -1;
		}
		count = available < count ? available : count;
		System.arraycopy(data, pos, buffer, offset, count);
		pos += count;
		return count;
	}

	@Override
	public synchronized void reset() {
		pos = markPos;
	}

	@Override
	public final long skip(long n) {
		int available = available();
		// Skips at most the remaining bytes and reports how many were actually skipped.
		if (available < n) {
			pos += available;
			return available;
		}
		pos += (int) n;
		return n;
	}
}
