/*
 * Wraps a named scheduled executor of the given priority, built by ThreadPools, for periodic
 * tasks. Each run goes through runSafely. Without that, a task that threw would stop all its later
 * runs, because scheduleWithFixedDelay suppresses further executions after an exception. shutdown
 * waits up to the given number of milliseconds and then forces termination.
 */
package app.station;

import app.concurrent.ThreadPools;
import app.concurrent.ThreadPriority;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public final class TaskScheduler {
	private static final Logger logger = Logger.getLogger(TaskScheduler.class.getName());
	private final ScheduledExecutorService executor;

	public TaskScheduler(final String name) {
		this(name, ThreadPriority.DEFAULT);
	}

	public TaskScheduler(final String name, final ThreadPriority priority) {
		super();
		this.executor = ThreadPools.newPrioritizedSingleThreadPool(name, priority);
	}

	private void runSafely(final Runnable command) {
		try {
			command.run();
		} catch (Throwable e) {
			logger.severe("Runtime exception: " + e);
			e.printStackTrace();
		}
	}

	private void runLogged(final Runnable command) {
		runSafely(command);
	}

	public final boolean isShutdown() {
		return this.executor.isShutdown();
	}

	public final void shutdown(final int delay) {
		// Does nothing, without waiting, if the executor is already shut down.
		if (!this.executor.isShutdown()) {
			this.executor.shutdown();

			try {
				if (!this.executor.awaitTermination(delay, TimeUnit.MILLISECONDS)) {
					this.executor.shutdownNow();
				}
			} catch (InterruptedException e) {
				// If interrupted while waiting, it forces shutdown and restores the caller's
				// interrupt flag.
				this.executor.shutdownNow();
				Thread.currentThread().interrupt();
			}
		}
	}

	public final void scheduleWithDelay(final int interval, final Runnable task) {
		if (task != null) {
			// The first run starts immediately. Each later run starts interval milliseconds after
			// the previous one finishes, so a task never overlaps itself. A null task is only
			// logged.
			this.executor.scheduleWithFixedDelay(() -> {
				runLogged(task);
			}, 0L, interval, TimeUnit.MILLISECONDS);
		} else {
			logger.warning("No runnable specified");
		}
	}
}
