/*
 * Separates receiving packets from handling them. Producers call enqueue, which puts each packet
 * on an unbounded blocking queue. A high-priority daemon event thread takes packets one at a time
 * and hands each to the listener, or logs it as a warning when the listener is null. The thread
 * starts in flushInput and ends when close interrupts it or the connection reports closed.
 * Exceptions thrown by the listener are logged and do not stop the loop.
 */
package app.station;

import app.concurrent.ThreadPriority;
import app.concurrent.Threads;
import app.packet.Packet;
import app.packet.PacketListener;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class EventQueueDevice<M extends Packet> extends MessageConnection<M> {
	private static final Logger logger3 = Logger.getLogger(EventQueueDevice.class.getName());
	private final PacketListener<M> listener;
	private final BlockingQueue<M> queue;
	private final Thread eventThread;

	public EventQueueDevice(
		final String name,
		final DuplexStream stream,
		final ErrorHandler protocol,
		final PacketListener<M> listener
	) {
		super(name, stream, protocol);
		this.listener = listener;
		this.queue = new LinkedBlockingQueue<M>();
		this.eventThread = Threads.newPrioritizedThread(name + " event thread", ThreadPriority.HIGH, () -> {
			processEvents();
		});
		// As a daemon, a thread blocked in take does not keep the JVM alive.
		this.eventThread.setDaemon(true);
	}

	private void processEvents() {
		while (!isClosed()) {
			try {
				final M packet = this.queue.take();
				final PacketListener<M> listener = this.listener;
				if (listener != null) {
					listener.onPacket(packet);
				} else {
					if (logger3.isLoggable(Level.WARNING)) {
						logger3.warning("Event: " + packet);
					}
				}
			} catch (InterruptedException e) {
				// Sets this thread's interrupt flag again, which catching the exception had
				// cleared, before leaving the loop.
				this.eventThread.interrupt();
				break;
			} catch (Throwable e) {
				logger3.severe("Runtime exception: " + e);
				e.printStackTrace();
			}
		}

		logger3.fine("Event thread terminates");
	}

	@Override
	public void close() {
		super.close();
		this.eventThread.interrupt();
	}

	@Override
	public void flushInput() throws IOException {
		super.flushInput();
		// Calling flushInput a second time throws IllegalThreadStateException, because a thread
		// can be started only once.
		this.eventThread.start(); // Asynchronous start
	}

	/**
	 * Packets for which hasData is false are dropped. If put is interrupted, the packet is lost
	 * and the caller's interrupt flag is restored.
	 */
	protected void enqueue(final M packet) {
		if (hasData(packet)) {
			try {
				this.queue.put(packet);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
