package app.io;

import app.concurrent.ThreadPriority;
import app.concurrent.Threads;
import lombok.SneakyThrows;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Input stream filled by a daemon reader thread through fillBuffer. Unread bytes lie in [readPos,
 * writePos). When a mark is set, bytes from markPos onward are kept as well.
 */
public abstract class PrefetchInputStream extends InputStream {

	private static final Logger LOG = Logger.getLogger(PrefetchInputStream.class.getName());

	private int readPos;
	private int writePos;

	private int markLimit;
	private int markPos = -1; // Not marked

	private final int bufferSize;

	private final AtomicBoolean closed = new AtomicBoolean();

	private AtomicReference<IOException> error = new AtomicReference<>();

	private byte[] buffer;

	private final Thread thread;

	/**
	 * Creates a new input stream with the given parameters.
	 *
	 * @param capacity   Temporary buffer size (read chunks) in bytes
	 * @param bufferSize Initial buffer capacity in bytes
	 */
	protected PrefetchInputStream(int capacity, int bufferSize, String name) {
		this(capacity, bufferSize, name, ThreadPriority.MAX);
	}

	protected PrefetchInputStream(int capacity, int bufferSize, String name, ThreadPriority priority) {
		// 'bufferSize' sets the initial buffer length. 'capacity' is stored in the field
		// bufferSize and sets the chunk size of each fillBuffer read.
		buffer = new byte[bufferSize];
		// In case we need to refill the buffer
		this.bufferSize = capacity;
		// The thread does not run until start() is called.
		thread = Threads.newPrioritizedThread(name, priority, this::runReader);
		// Daemon, so a blocked reader thread does not keep the JVM alive.
		thread.setDaemon(true);
	}

	@SneakyThrows
	private boolean checkError() {
		// The error is cleared as it is thrown, so it surfaces once; later calls see only the
		// closed flag.
		IOException error = this.error.getAndSet(null);
		if (error != null) throw error; // Rethrow error
		return isClosed();
	}

	/** Appends bytes to the buffer and wakes up waiting readers. */
	protected final synchronized void append(byte[] values, int offset, int count) {
		if (count == 0) {
			return;
		}
		// The kept region starts at the mark if one is valid, otherwise at readPos.
		boolean marked = markPos >= 0;
		// GUARD: invalidate the mark if its read limit has been exceeded
		if (marked && readPos - markPos > markLimit) {
			marked = false;
			markPos = -1;
		}
		int start = marked ? markPos : readPos; // Start of used region
		int used = writePos - start;
		// Nothing is kept, so the buffer restarts at offset 0 and its whole length can be reused.
		if (used == 0) {
			start = 0;
			writePos = 0;
			readPos = 0;
			if (marked) {
				markPos = 0;
			}
		}
		// Try to rearrange the buffer
		if (buffer.length - writePos < count) {
			// Resize, if needed
			if (buffer.length - writePos + start < count) {
				// Increment
				int size = Math.max(buffer.length * 2, buffer.length + count);
				// Example: length 100, writePos 90, start 20, count 40. Free space is 10+20 < 40,
				// so the new size is max(200, 140) = 200, and the 70 used bytes move to offset 0.
				final byte[] b = new byte[size];
				System.arraycopy(buffer, start, b, 0, used);
				buffer = b;
				// Buffer was enlarged
				LOG.config("Buffer enlarged to " + size + " bytes");
			} else {
				// Rearrange the buffer before writing more data
				System.arraycopy(buffer, start, buffer, 0, used);
				if (LOG.isLoggable(Level.FINE))
					LOG.fine("Buffer of " + used + " bytes shifted");
			}
			// The kept region now starts at 0, so all positions shift down by start.
			writePos = used;
			if (marked) {
				readPos -= markPos;
				markPos = 0;
			} else {
				readPos = 0;
			}
		}
		System.arraycopy(values, offset, buffer, writePos, count);
		writePos += count;
		// Wakes readers waiting in waitOnce.
		notifyAll();
	}

	/**
	 * Returns the number of bytes that can be read (or skipped over)
	 * from this buffered input stream without blocking by the next
	 * caller of a method for this buffered input stream.
	 */
	@Override
	public final synchronized int available() {
		return writePos - readPos;
	}

	@Override
	public void close() throws IOException {
		// compareAndSet ensures only the first close interrupts the reader thread.
		if (closed.compareAndSet(false, true)) {
			// Interrupt the thread in case it is blocked
			thread.interrupt();
			// Wake readers waiting in waitOnce.
			synchronized (this) {
				notifyAll();
			}
		}
	}

	/** Initializes the thread pipeline */
	final void prepare() {
		try {
			onStart();
		} catch (IOException e) {
			// A failure in onStart is kept for the next reader call and closes the stream, so
			// readLoop exits at once.
			error.set(e);
			closeQuietly();
		}
	}

	/**
	 * Invoked by start() before the reader thread runs, so input it discards cannot be the reply
	 * to a request sent once start() has returned.
	 */
	protected void onStart() throws IOException {
		// Empty block
	}

	/**
	 * Reads bytes from the source into the given array. Returns the number of
	 * bytes read, 0 if none, or -1 at the end of the stream.
	 */
	protected int fillBuffer(byte[] tmp) throws IOException {
		return -1;
	}

	/**
	 * Returns true if the stream is closed.
	 */
	public final boolean isClosed() {
		return closed.get();
	}

	/** Reads a single byte or -1 if the timeout has expired. */
	public final synchronized int readByteTimeout(int timeout) {
		// Returns -1 both on timeout and on close or error.
		return waitAvailable(timeout) <= 0 ? -1 : buffer[readPos++] & 0xFF;
	}

	/** Tries to read a full line. */
	public final synchronized int readLine(byte[] dst, int offset, int count) {
		if (count == 0) {
			return 0;
		}
		// Copies up to count bytes and stops after the first newline, which is included.
		final int written = awaitData();
		if (written <= 0) {
			return -1;
		}
		int max = count < written ? count : written;
		int nb = 0;
		while (nb < max) {
			byte c = buffer[readPos++];
			dst[offset + nb++] = c;
			if (c == '\n') {
				return nb;
			}
		}
		return max;
	}

	/**
	 * Marks the stream.
	 *
	 * @param readAheadLimit the maximum limit of bytes that can be read before
	 *                       the mark position is invalidated.
	 */
	@Override
	public synchronized void mark(int readAheadLimit) {
		if (!isClosed()) {
			// A mark set after close is ignored.
			markPos = readPos;
			markLimit = readAheadLimit;
		}
	}

	@Override
	public final boolean markSupported() {
		return true;
	}

	protected final void logTermination() {
		if (LOG.isLoggable(Level.CONFIG))
			LOG.config(thread.getName() + " thread terminates.");
	}

	protected final void closeQuietly() {
		try {
			close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Reads the available data into a new byte array. */
	public final synchronized byte[] drain() {
		// Returns null, not an empty array, when nothing is buffered.
		final int count = writePos - readPos;
		if (count == 0) {
			return null;
		}
		final byte[] b = new byte[count];
		System.arraycopy(buffer, readPos, b, 0, count);
		readPos = writePos;
		return b;
	}

	public void start() {
		prepare();
		thread.start();
	}

	/** Waits a bit and returns the number of bytes available. */
	public synchronized int waitAvailable(long timeout) {
		// Waits at most once. After a notify or timeout the count may still be 0; error or close
		// give -1.
		int count = available();
		if (count > 0) {
			return count;
		}
		return waitOnce(timeout);
	}

	private synchronized int waitOnce(long timeout) {
		// A stored reader error is rethrown here.
		if (checkError()) {
			return -1;
		}
		try {
			// wait releases the monitor so append can run; a timeout of 0 waits until notified.
			wait(timeout);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
		return available();
	}

	private int awaitData() {
		// Readers wait at most one second per call. If no data arrives in that time, read returns
		// -1 just as at end of stream.
		return waitAvailable(1000);
	}

	@Override
	public final synchronized int read() {
		return awaitData() <= 0 ? -1 : buffer[readPos++] & 0xFF;
	}

	@Override
	public final synchronized int read(byte[] dst, int offset, int count) {
		if (count == 0) {
			return 0;
		}
		final int written = awaitData();
		if (written <= 0) {
			return -1;
		}
		final int rd = count < written ? count : written;
		System.arraycopy(buffer, readPos, dst, offset, rd);
		readPos += rd;
		return rd;
	}

	@Override
	public synchronized void reset() throws IOException {
		if (markPos < 0) {
			throw new IOException("Stream not marked or invalidated");
		}
		// The mark is invalid once more than markLimit bytes have been read past it.
		if (readPos - markPos > markLimit) {
			throw new IOException("Stream invalidated");
		}
		readPos = markPos;
	}

	/** Reads bytes in blocking mode. */
	private void runReader() {
		// The field bufferSize holds the chunk size passed as 'capacity'.
		readLoop(bufferSize);
	}

	private void readLoop(int size) {
		final byte[] tmp = new byte[size];
		boolean eof = false;
		while (!eof && !isClosed()) {
			try {
				// 0 means nothing was read and the loop continues; a negative result is end of
				// stream and closes the stream.
				int r = fillBuffer(tmp);
				if (r > 0) {
					append(tmp, 0, r);
				} else if (r < 0) {
					// EOF
					closeQuietly();
					eof = true;
				}
			} catch (IOException e) {
				// Kept for checkError to rethrow on the reader's side.
				error.set(e);
				closeQuietly();
				eof = true;
			}
		}
		logTermination();
	}

	@Override
	public final synchronized long skip(long n) {
		final int available = awaitData();
		if (available <= 0) {
			return 0;
		}
		// Skips at most what is buffered: with 10 bytes available and n = 100, 10 are skipped.
		final int step = (int) Math.min(available, n);
		readPos += step;
		return step;
	}
}
