package app.queue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A group of queues, created on demand by index.
 * <p/>
 * All queues in the group may be {@link #setPaused(boolean) paused} or {@link #shutdown() shut down} together.
 */
public final class QueueGroup implements TaskQueue.Listener {

	/** Whether the group is currently draining */
	enum DrainMode { NONE, EMPTY, SIZE }

	private static final Logger logger = Logger.getLogger(QueueGroup.class.getName());

	private final String name;
	private TaskQueue[] queues;
	/**
	 * One past the highest index created so far. Slots below it may be null.
	 */
	private int queueCount;
	private DrainMode drainMode;

	public QueueGroup(final String name, final int size) {
		this.name = name;
		this.queues = new TaskQueue[size];
		this.queueCount = 0;
		this.drainMode = DrainMode.NONE;
	}

	/** Accessor for queue by index (lazy init) */
	private synchronized TaskQueue queueAt(final int index) {
		TaskQueue[] current = this.queues;
		if (index >= current.length) {
			// Grows to at least index + 1, or double the length if that is larger. Length 4 with
			// index 5 gives 8; with index 20 it gives 21.
			int newSize = Math.max(current.length * 2, index + 1);
			TaskQueue[] newArray = new TaskQueue[newSize];
			// Only the first queueCount slots can hold queues, so copying those is enough.
			for (int i = 0; i < queueCount; i++) {
				newArray[i] = queues[i];
			}
			queues = newArray;
			current = newArray;
		}

		TaskQueue q = current[index];
		if (q == null) {
			// Named e.g. "name-3", and reports size changes back to this group.
			q = new TaskQueue(name + '-' + index, this);
			current[index] = q;
			if (index >= queueCount) {
				queueCount = index + 1;
			}
		}
		return q;
	}

	private void logDrainTime(final long startTimeMillis) {
		if (logger.isLoggable(Level.CONFIG)) {
			double duration = (System.currentTimeMillis() - startTimeMillis) / 1000.0;
			logger.config(String.format("Emptying all queues took %.1f s", duration));
		}
	}

	@Override
	public synchronized void onSizeChanged(final TaskQueue queue, final int newSize) {
		// EMPTY wakes drain waiters only when a queue reaches zero. SIZE wakes them on every size
		// change.
		switch (drainMode) {
		case EMPTY:
			if (newSize != 0) {
				break;
			}
			// Fall through
		case SIZE:
			notifyAll();
			break;
		case NONE:
		default:
		}
	}

	/**
	 * Creates the queue for this index on first use. The queue's own submit runs after the group
	 * lock is released.
	 */
	public void submit(final int index, final Runnable r) {
		queueAt(index).submit(r);
	}

	/** Total size of all the queues in this group */
	public synchronized int size() {
		TaskQueue[] current = queues;
		int total = 0;
		for (int i = 0; i < queueCount; i++) {
			TaskQueue q = current[i];
			if (q != null) {
				total += q.size();
			}
		}
		return total;
	}

	public synchronized void setPaused(final boolean isPaused) {
		TaskQueue[] current = queues;
		for (int queueIndex = 0; queueIndex < queueCount; queueIndex++) {
			TaskQueue q = current[queueIndex];
			if (q != null) {
				q.setPaused(isPaused);
			}
		}
	}

	/** Terminate all background threads */
	public synchronized void shutdown() {
		TaskQueue[] current = queues;
		for (int i = 0; i < queueCount; i++) {
			TaskQueue queue = current[i];
			if (queue != null) {
				queue.shutdown();
				logger.fine(name + " shut down");
				current[i] = null;
			}
		}
		// Slots are cleared, so later submits create fresh queues.
		queueCount = 0;
		notifyAll();
	}

	public static interface DrainCallback {
		/** Draining was interrupted or the group was shut down */
		public abstract void onEmpty();

		/** Total queue length changed */
		public abstract void onSize(int newSize);
	}

	/**
	 * Blocks the caller until all queues are empty and reports each change to callback. With
	 * nothing queued, it reports 0 once and returns immediately.
	 */
	public synchronized void drain(final DrainCallback callback) {
		int size = size();
		if (size == 0) {
			callback.onSize(size);
			return;
		}
		this.drainMode = DrainMode.SIZE;
		long startTime = System.currentTimeMillis();
		do {
			try {
				// wait() releases the group lock, so queue workers can enter onSizeChanged().
				wait();
				size = size();
			} catch (InterruptedException ex) {
				// -1 marks the interrupt, so onEmpty() is called and the loop ends.
				size = -1;
				// Restore the interrupted status.
				Thread.currentThread().interrupt();
			}
			// Cancelled, or shut down
			if (size >= 0 && queueCount != 0) {
				callback.onSize(size);
			} else {
				callback.onEmpty();
			}
		} while (size > 0);
		drainMode = DrainMode.NONE;
		logDrainTime(startTime);
	}
}
