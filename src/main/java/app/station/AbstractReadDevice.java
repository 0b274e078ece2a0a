/*
 * Runs a loop on its own high-priority thread that waits up to one second at a time for input.
 * When input is available it reads one message and passes it to the inherited queue, where the
 * event thread delivers it. The read thread starts only in flushInput, after the superclass has
 * started the event thread. It stops when the connection reports closed, when waiting reports
 * close, or when close interrupts it.
 */
package app.station;

import app.concurrent.ThreadPriority;
import app.concurrent.Threads;
import app.packet.Packet;
import app.packet.PacketListener;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Reads messages on a separate read thread and hands them to the event thread.
 */
public abstract class AbstractReadDevice<M extends Packet> extends EventQueueDevice<M> {
	private static final Logger logger6 = Logger.getLogger(AbstractReadDevice.class.getName());
	private final Thread readThread;

	public AbstractReadDevice(
		final String name,
		final DuplexStream stream,
		final ErrorHandler protocol,
		final PacketListener<M> listener
	) {
		super(name, stream, protocol, listener);
		this.readThread = Threads.newPrioritizedThread(name + " read thread", ThreadPriority.HIGH, () -> {
			readLoop();
		});
	}

	/**
	 * Synchronized with the other synchronized methods of this object. It checks again for
	 * available input under the lock and returns null if there is none.
	 */
	private synchronized M readMessage2() throws IOException {
		return hasAvailable() ? readMessage() : null;
	}

	private void readLoop() {
		while (!isClosed()) {
			try {
				// A positive result means input is ready. Zero means the one-second wait timed
				// out, so the loop re-checks isClosed. A negative result ends the loop.
				final int available = waitForInput(1000L);
				if (available > 0) {
					enqueue(readMessage2());
				} else {
					if (available < 0) {
						logger6.fine("Waiting resulted in close");
						break;
					}
				}
			} catch (IOException e) {
				// I/O errors go to onError and the loop keeps reading. Any other Throwable is
				// logged, so the read thread does not die from it.
				onError(e);
			} catch (Throwable e) {
				logger6.severe("Runtime exception: " + e);
				e.printStackTrace();
			}
		}

		logger6.fine("Read thread terminates");
	}

	@Override
	public void close() {
		super.close();
		this.readThread.interrupt();
	}

	@Override
	public void flushInput() throws IOException {
		super.flushInput();
		// A Thread can be started only once, so a second flushInput call throws
		// IllegalThreadStateException.
		this.readThread.start(); // Asynchronous start
		logger6.finer("Protocol initialized");
	}
}
