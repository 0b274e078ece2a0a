package app.signal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Base for waits that track their start time and their paused time.
 */

public abstract class WaitTimer implements Runnable {

	private final long startTime;

	/**
	 * Atomic so that pauses can be added from other threads while the elapsed time is read.
	 */
	private final AtomicLong pauseTime;

	/**
	 * Creates a new timer.
	 * @param nPause The time in milliseconds that has already been waited.
	 */
	public WaitTimer(long nPause) {
		// The start is backdated by the time already waited. For example, with nPause 500,
		// getElapsed returns about 500 right after construction.
		startTime = System.currentTimeMillis() - nPause;
		pauseTime = new AtomicLong();
	}

	/**
	 * Adds the specified time interval to the composite pause time so far.
	 * @param nPause The new interval.
	 */
	public void addPause(long nPause) {
		pauseTime.addAndGet(nPause);
	}

	/**
	 * Returns the composite pause time so far.
	 * @return The pause time so far.
	 */
	public long getPause() {
		return pauseTime.get();
	}

	/**
	 * Returns the wait time since the start, less the pause time.
	 * @return The respective time period.
	 */
	public long getElapsed() {
		return System.currentTimeMillis() - startTime - pauseTime.get();
	}

	@Override
	public String toString() {
		return "Wait start=" + startTime + ", pause=" + getPause();
	}

}
