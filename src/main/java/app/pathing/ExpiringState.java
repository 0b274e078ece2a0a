/*
 * Keeps a value in an atomic reference together with at most one pending timer from a
 * TaskScheduler. Setting a value without expiry, or resetting, cancels the pending timer.
 * Scheduling an expiry replaces any earlier timer and resolves it with false. When a timer fires,
 * onExpire receives whatever value is current at that moment.
 */
package app.pathing;

import app.layout.model2.CancelCallback;
import app.layout.model2.TaskScheduler;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ExpiringState<E> {
	private final AtomicReference<E> value;
	private final AtomicReference<CancelCallback> timer;
	private final TaskScheduler scheduler;
	private final E initialValue;
	
	public ExpiringState(TaskScheduler scheduler, E initialValue) {
		this.value = new AtomicReference<>(initialValue);
		this.timer = new AtomicReference<>();
		this.scheduler = scheduler;
		this.initialValue = initialValue;
	}
	
	final void expire() {
		// The timer is cleared first, so an expiry scheduled inside onExpire is kept and the
		// callback that just fired is not resolved again.
		timer.set(null);
		onExpire(getValue());
	}
	
	protected abstract void onExpire(E oldValue);

	private void replaceTimer(CancelCallback cancelCallback) {
		CancelCallback old = timer.getAndSet(cancelCallback);
		if (old != null) {
			old.resolve(false);
		}
	}
	
	public final void reset() {
		value.set(initialValue);
		replaceTimer(null);
	}

	public final E getInitial() {
		return initialValue;
	}
	
	public final E getValue() {
		return value.get();
	}

	public final void scheduleExpiry(long millis) {
		replaceTimer(scheduler.schedule(this::expire, millis));
	}
	
	public final boolean transitionAfter(E fromState, E toState, int millis) {
		// The value is compared by reference; a timer is only armed when this thread made the
		// change. Example: if another thread already left fromState, transitionAfter(A, B, 500)
		// returns false and schedules nothing.
		if (value.compareAndSet(fromState, toState)) {
			scheduleExpiry(millis);
			return true;
		} else {
			return false;
		}
	}
	
	public final void setValue(E newValue) {
		value.set(newValue);
		replaceTimer(null);
	}

	public final void setValueWithExpiry(E newValue, long millis) {
		value.set(newValue);
		scheduleExpiry(millis);
	}
	
	/**
	 * The argument order is new value first, then expected value, the reverse of
	 * AtomicReference.compareAndSet.
	 */
	public final boolean compareAndSetValue(E newValue, E expect) {
		if (value.compareAndSet(expect, newValue)) {
			replaceTimer(null);
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return "State=" + getValue() + ", initial=" + getInitial();
	}
	
}
