/*
 * Tracks an on/off state for an owner and reports each real change through onStateChanged.
 * setActive applies a change at once and cancels any pending release; scheduleRelease turns an
 * active state off either immediately or after 500 ms on the owner's scheduler, falling back to
 * immediate when the owner has no scheduler.
 */
package app.signal;

import app.layout.model2.CancelCallback;
import app.layout.model2.Locomotive3;
import app.layout.model2.TaskScheduler;

public abstract class DelayedSwitch<V extends Locomotive3> {

	private final V owner;
	private boolean active;
	private CancelCallback pendingTask;

	public DelayedSwitch(final V owner) {
		super();
		this.owner = owner;
	}

	private synchronized void applyDelayed() {
		// Rechecks the flag when the timer fires, since setActive or an immediate release may
		// already have cleared it.
		if (active) {
			active = false;
			onStateChanged(false);
		}
	}

	private void cancelPending() {
		CancelCallback task;
		task = pendingTask;
		if (task != null) {
			task.resolve(false);
			pendingTask = null;
		}
	}

	protected abstract void onStateChanged(boolean active);

	/**
	 * Schedule release.
	 *
	 * @param delay the delay
	 */
	public synchronized void scheduleRelease(final boolean delay) {
		if (active) {
			if (delay) {
				final TaskScheduler provider = owner.getScheduler();
				if (provider != null) {
					cancelPending();
					pendingTask = provider.schedule(this::applyDelayed, 500L);
				} else {
					applyDelayed();
				}
			} else {
				active = false;
				cancelPending();
				onStateChanged(false);
			}
		}
	}

	public V getOwner() {
		return owner;
	}

	/**
	 * Sets the active.
	 *
	 * @param active the new active
	 */
	public synchronized void setActive(final boolean active) {
		if (this.active != active) {
			this.active = active;
			cancelPending();
			onStateChanged(active);
		}
	}

}
