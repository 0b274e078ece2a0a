package app.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered input stream that buffers a stream asynchronously.
 */
public final class BufferedStreamInput extends PrefetchInputStream {

	private final InputStream source;

	/**
	 * bufferSize is the per-read chunk size; bufferSize2 is the initial buffer length.
	 */
	public BufferedStreamInput(InputStream in, int bufferSize, int bufferSize2, String string) {
		super(bufferSize, bufferSize2, string);
		source = in;
	}

	@Override
	public void close() throws IOException {
		super.close();
		source.close();
	}

	@Override
	protected void onStart() throws IOException {
		// Discard data already pending on the source
		final int available = source.available();
		if (available > 0) {
			// Pending bytes are skipped once before reading starts; skip may skip fewer than
			// requested.
			source.skip(available);
		}
	}

	@Override
	protected int fillBuffer(byte[] buf) throws IOException {
		// A -1 from the source ends the reader and closes this stream; 0 just loops.
		return source.read(buf);
	}

}
