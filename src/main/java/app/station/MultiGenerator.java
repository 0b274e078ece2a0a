/*
 * Runs a high-priority thread that repeatedly picks one packet, hands it to the sender, then
 * sleeps for the rest of that packet's duration. enqueue sorts packets by header validity into two
 * queues. nextMessage reads the queue of invalid-header packets first, then the other queue, then
 * two refresh queues, and last the DCC and Motorola slot tables, switching tables when the active
 * one is empty. Dequeued packets are kept for repetition in the slot tables or refresh queues.
 * Nothing is sent unless running is set.
 */
package app.station;

import app.collect.immutable.Sleeper;
import app.concurrent.ThreadPriority;
import app.concurrent.Threads;
import calnevan.vendor.DccPacket;
import calnevan.vendor.PacketSlotPool;
import loco.protocol.ProtocolType;
import motorola.MotorolaPacket;
import motorola.MotorolaSlotTable;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Mixes packets from two slot table based generators - one for DCC
 * and one for MM - into interleaved commands.
 */
public final class MultiGenerator {

	private static final Logger log = Logger.getLogger(MultiGenerator.class
			.getName());

	private final MessageFilter<Packet2> sender;

	private final ErrorHandler errorHandler;

	/** the DCC packet generator */
	private final SlotQueue<DccPacket> dccGenerator;

	/** the Motorola packet generator */
	private final SlotQueue<MotorolaPacket> motorolaGenerator;

	/** the generator currently read from */
	private SlotQueue<?> activeGenerator;

	private final RefreshQueue<Packet2> highPriority;

	private final RefreshQueue<Packet2> lowPriority;

	private final PacketQueue<Packet2> highQueue;

	private final PacketQueue<Packet2> lowQueue;

	private final Thread thread;

	private volatile boolean running;

	public MultiGenerator(MessageFilter<Packet2> sender, ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
		this.sender = sender;
		dccGenerator = new PacketSlotPool(32, false);
		motorolaGenerator = new MotorolaSlotTable(80, false);
		// Reading starts with the DCC table.
		activeGenerator = dccGenerator;
		highPriority = RefreshQueue.create();
		lowPriority = RefreshQueue.create();
		highQueue = PacketQueue.create();
		lowQueue = PacketQueue.create();
		thread = Threads.newPrioritizedThread("Multi generator thread",
				ThreadPriority.HIGH, this::runLoop);
	}

	private void runLoop() {
		// stop relies on the interrupt flag checked here.
		while (!thread.isInterrupted()) {
			sendNext();
		}
	}

	/**
	 * Switches to the other table only when it has packets; otherwise keeps the current one, even
	 * if it is empty.
	 */
	private SlotQueue<?> selectGenerator() {
		if (activeGenerator == dccGenerator) {
			if (!motorolaGenerator.isEmpty()) {
				activeGenerator = motorolaGenerator;
			}
		} else {
			if (!dccGenerator.isEmpty()) {
				activeGenerator = dccGenerator;
			}
		}
		return activeGenerator;
	}

	private synchronized Packet2 nextMessage() {
		Packet2 next = highQueue.dequeue();
		if (next != null) {
			// High-queue packets are also placed in their slot table, Motorola ones after
			// withAddress(2); packets of other protocols are only sent.
			switch (next.getBody()) {
				case DCC:
					dccGenerator.add((DccPacket) next);
					break;
				case MOTOROLA:
					motorolaGenerator.add(((MotorolaPacket) next).withAddress(2));
					break;
				default:
					break;
			}
			return next;
		}
		next = lowQueue.dequeue();
		if (next != null) {
			// Low-queue packets go to the refresh queues: DCC ones to highPriority and Motorola
			// ones to lowPriority.
			switch (next.getBody()) {
				case DCC:
					highPriority.offer(next);
					break;
				case MOTOROLA:
					lowPriority.offer(((MotorolaPacket) next).withAddress(2));
					break;
				default:
					break;
			}
			return next;
		}
		next = highPriority.poll();
		if (next != null) {
			return next;
		}
		next = lowPriority.poll();
		if (next != null) {
			return next;
		}
		// Slot tables are read only when all queues are empty. If the active table yields nothing,
		// selectGenerator may switch, and null is returned when that table is empty as well.
		next = activeGenerator.take();
		if (next != null) {
			return next;
		}
		SlotQueue<?> active = selectGenerator();
		if (active.isEmpty()) {
			return null;
		}
		return active.take();
	}

	private void sendNext() {
		if (running) {
			Packet2 next = nextMessage();
			if (next != null) {
				long start = System.nanoTime();
				try {
					if (!sender.accepts(next)) {
						log.warning("Generator message could not be queued");
					}
				} catch (IOException ex) {
					errorHandler.onError(ex);
				}
				// Sleeps the packet duration minus the send time in microseconds; e.g. a 5000
				// microsecond duration and a 1.2 ms send leave 3800 microseconds.
				Sleeper.sleepMicros(next.getDuration()
						- (int) (System.nanoTime() - start) / 1000);
				return;
			}
		}
		// When stopped or idle, waits 6 ms before trying again.
		Sleeper.sleepMillis(6);
	}

	public void stop() {
		thread.interrupt();
	}

	public void start() {
		thread.start();
	}

	/**
	 * MFX addresses share the Motorola table, and other types are ignored. This is synchronized
	 * with nextMessage, so a slot is not cleared while a packet is being picked.
	 */
	public synchronized void purgeAddress(ProtocolType addressType, int address) {
		SlotQueue<?> generator;
		switch (addressType) {
			case DCC:
				generator = dccGenerator;
				break;
			case MOTOROLA:
			case MFX:
				generator = motorolaGenerator;
				break;
			default:
				return;
		}
		generator.clearSlot(address);
	}

	public void setRunning(boolean value) {
		running = value;
	}

	/**
	 * Packets with a valid header wait in the low queue and all others in the high queue, which is
	 * read first.
	 */
	public synchronized void enqueue(Packet2 p) {
		((p.getHeader().isValid() ? lowQueue : highQueue)).enqueue(p);
	}
}
