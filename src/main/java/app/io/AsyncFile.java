/*
 * Wraps an asynchronous file channel whose completions run on a one-thread executor owned by this
 * instance; read and write start an operation, then block on its Future, so callers see
 * synchronous calls. close shuts down both the channel and the executor.
 */
package app.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Provides asynchronous operations on a file in a dedicated thread
 * pool.
 */
public final class AsyncFile {

	private final ExecutorService executor =
            Executors.newScheduledThreadPool(1);

	private final AsynchronousFileChannel channel;

	public AsyncFile(String path) throws IOException {
		channel = AsynchronousFileChannel.open(Paths.get(path),
				EnumSet.of(StandardOpenOption.READ, StandardOpenOption.WRITE),
				executor);
	}

	/**
	 * Returns -1 if the operation yields null or the wait is interrupted, with the interrupt flag
	 * restored; an execution failure's cause is rethrown inside an IOException.
	 */
	private int getResult(Future<Integer> request) throws IOException {
		int result = -1;
		try {
			Integer value = request.get();
			if (value != null) {
				result = value;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			throw new IOException(e.getCause());
		} finally {
			if (!request.isDone()) {
				request.cancel(false);
			}
		}
		return result;
	}

	public void close() throws IOException {
		if (channel.isOpen()) {
			channel.close();
		}
		if (!executor.isShutdown()) {
			executor.shutdownNow();
		}
	}

	public int read(byte[] buffer, int offset, int count) throws IOException {
		ByteBuffer bb = ByteBuffer.wrap(buffer, offset, count);
		// Always reads from file position 0.
		Future<Integer> request = channel.read(bb, 0);
		return getResult(request);
	}

	public void write(byte[] buffer, int offset, int count) throws IOException {
		final ByteBuffer bb = ByteBuffer.wrap(buffer, offset, count);
		// Always writes at file position 1000; the byte count returned is discarded.
		Future<Integer> request = channel.write(bb, 1000);
		getResult(request);
	}
}
