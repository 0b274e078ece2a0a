package app.queue;

import app.collect.immutable.ListDeque;
import app.concurrent.ThreadPriority;
import app.concurrent.Threads;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs submitted tasks one at a time on a single worker thread. The thread starts only when the
 * first task is submitted.
 */
public final class TaskQueue {
	private static final Logger logger = Logger.getLogger(TaskQueue.class.getName());

	/** Listener for queue change events */
	public interface Listener {
		/** The {@link TaskQueue} size changed */
		void onSizeChanged(final TaskQueue queue, final int newSize);
	}

	private boolean started = false;
	private boolean paused = false;
	/**
	 * Volatile because shutdown() sets it without the lock and processTasks() reads it outside the
	 * lock.
	 */
	private volatile boolean stopped = false;
	private final ListDeque<Runnable> tasks = ListDeque.empty();
	private final Listener listener;
	private final Thread worker;

	public TaskQueue(final String name, final Listener listener) {
		this.listener = listener;
		this.worker = Threads.newPrioritizedThread(name, ThreadPriority.HIGH, (TaskQueue.this)::processTasks);
	}

	private synchronized int enqueue(final Runnable task) {
		tasks.add(task);
		// Start the thread now on first task in queue. As long as no tasks are added this worker thread won't cost
		// anything.
		if (!started) {
			worker.start();
			started = true;
		} else if (!paused) {
			// Wakes a worker waiting in takeTask(). This is skipped while paused, because
			// setPaused(false) notifies on resume.
			notifyAll();
		}
		return tasks.size();
	}

	/**
	 * Runs without this queue's lock held.
	 */
	private void notifyListener(final int newSize) {
		Listener current = this.listener;
		if (current != null) {
			current.onSizeChanged(this, newSize);
		}
	}

	private void processTasks() {
		for (;;) {
			if (stopped) {
				return;
			}
			Runnable task = takeTask();
			if (task != null) {
				try {
					task.run();
				} catch (Throwable ex) {
					// Any Throwable, Errors included, is logged and the loop continues, so one
					// failing task does not end the worker.
					logger.severe("Runtime exception: " + ex);
					ex.printStackTrace();
				} finally {
					// The new size is reported even when the task failed.
					notifyListener(size());
				}
			}
		}
	}

	void submit(final Runnable task) {
		int size = enqueue(task);
		notifyListener(size);
	}

	/** @return The number of tasks in the queue */
	public synchronized int size() { return tasks.size(); }

	synchronized Runnable takeTask() {
		Runnable next = null;
		boolean interrupted = false;
		// Blocks while paused or empty. Returns null only once stopped is set.
		while (!stopped && (paused || (next = tasks.poll()) == null)) {
			if (!paused) {
				// Storage is trimmed only while idle and unpaused.
				tasks.shrinkCapacity(32);
			}
			try {
				wait();
			} catch (InterruptedException ex) {
				// Remember the interrupt and restore it once the wait loop ends
				interrupted = true;
			}
		}
		if (interrupted) {
			// Restore the interrupted status of the worker thread
			worker.interrupt();
		}
		return next;
	}

	public synchronized void setPaused(final boolean inState) {
		if (this.paused != inState) {
			this.paused = inState;
			if (!inState) {
				notifyAll();
			}
			if (logger.isLoggable(Level.CONFIG)) {
				logger.config(!inState ? "Queue resumed" : "Queue paused");
			}
		}
	}

	public void shutdown() {
		// Set before notifying, so a woken worker leaves the wait loop and processTasks() returns.
		stopped = true;
		synchronized (this) {
			// Cancel the wait() by sending a notify signal
			notifyAll();
		}
		// A queue that never received a task has an unstarted thread, so there is nothing to join.
		if (worker.isAlive()) {
			try {
				// Wait for the worker to notice the cancellation
				worker.join(2000);
			} catch (InterruptedException ignored) {
				// Restore the interrupted status
				Thread.currentThread().interrupt();
			}
			if (worker.isAlive()) {
				// Worker really should have stopped by now, so interrupt and move on...
				worker.interrupt();
			}
		}
	}

	public synchronized String toString() { return "Queue: " + tasks; }
}
