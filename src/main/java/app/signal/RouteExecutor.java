/*
 * Base for route execution that holds a single-thread, low-priority scheduler, a running flag and
 * a set of ObjectSet subscribers. The listener field relays onInit and onDone to notifyInit and
 * notifyDone, which fan each event out to every current subscriber; shutdown stops the scheduler
 * and drops all subscribers.
 */
package app.signal;

import app.collect.immutable.ConcurrentSnapshotSet;
import app.concurrent.ThreadPriority;
import app.layout.model2.ModeHolder;
import app.layout.model2.TaskScheduler;
import app.pathing.RouteInfo;
import app.pathing.RouteState;
import app.event.listener.ObjectSet;

public abstract class RouteExecutor<R extends ModeHolder> {
	private final ConcurrentSnapshotSet<ObjectSet<R>> listeners = ConcurrentSnapshotSet
			.create();

	protected final TaskScheduler executor = ThreadScheduler.ofSize("Route executor", 1, ThreadPriority.LOW);
	/**
	 * One shared callback that relays each event to all current subscribers, so subscribers can
	 * come and go without replacing it.
	 */
	protected final ObjectSet<R> listener = new ObjectSet<R>() {
		@Override
		public void onDone(final R item, final RouteState state) {
			notifyDone(item, state);
		}

		@Override
		public void onInit(final R item, final RouteInfo route) {
			notifyInit(item, route);
		}
	};
	/**
	 * Volatile so isRunning sees the latest value written by setRunning on another thread without
	 * locking.
	 */
	private volatile boolean running;

	public final void addListener(final ObjectSet<R> requestListener) {
		listeners.add(requestListener);
	}

	public void shutdown() {
		executor.shutdown();
		listeners.clear();
	}

	/**
	 * Checks if is running.
	 *
	 * @return true, if is running
	 */
	public final boolean isRunning() {
		return running;
	}

	final void notifyInit(final R item, final RouteInfo route) {
		listeners.forEach2(s -> s.onInit(item, route));
	}

	final void notifyDone(final R item, final RouteState state) {
		listeners.forEach2(s -> s.onDone(item, state));
	}

	public final void removeListener(final ObjectSet<R> requestListener) {
		listeners.remove(requestListener);
	}

	/**
	 * Sets the running.
	 *
	 * @param running the new running
	 */
	public final void setRunning(final boolean running) {
		this.running = running;
	}
}
