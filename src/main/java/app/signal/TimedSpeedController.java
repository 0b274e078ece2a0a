package app.signal;

import app.station.Accessory;
import app.layout.model2.CancelCallback;
import app.layout.model2.LayoutEditor;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimeConfig;

import java.util.concurrent.atomic.AtomicReference;

public final class TimedSpeedController extends Controllable {

	private final TaskScheduler timeScheduler;

	private final AtomicReference<CancelCallback> pendingTask;

	public TimedSpeedController(ComponentProvider comps) {
		super(comps);
		this.timeScheduler = ThreadScheduler.ofName("Time scheduler");
		this.pendingTask = new AtomicReference<>();
	}

	// step width used for a given time factor
	private static int stepFor(int factor) {
		// Factors up to 10 give 1, up to 20 give 2, up to 50 give 5, and up to 100 give 10.
		// Anything above gives 15.
		return factor <= 10 ? 1 : factor <= 20 ? 2 : factor <= 50 ? 5 : factor <= 100 ? 10 : 15;
	}

	private void stepTick(int count) {
		step(count);
	}

	@Override
	public TaskScheduler getScheduler() {
		return timeScheduler;
	}

	@Override
	public void setPaused(boolean val) {
		applyPaused(val);
	}

	@Override
	public void setTime(int count) {
		TimeConfig cfg = getTimeConfig();
		int factor = cfg.getFactor();
		// A non-negative count is rounded down to a multiple of the step; factor 50 and count 37
		// give 35. A negative count cancels the timer; otherwise a timer starts only if none is
		// pending.
		if (count >= 0) {
			int step = stepFor(factor);
			if (step > 1) {
				count = count / step * step;
			}
			count = cfg.adjust(count);
		}
		if (updateTime(count)) {
			if (count < 0) {
				cancelTask(null);
			} else if (pendingTask.get() == null) {
				scheduleTask(factor);
			}
		}
	}

	/**
	 * Each tick adds one step. Ticks are skipped while paused, while the time is negative,
	 * or while the editor is paused. Above unit factor, a tick also waits until no queued accessory is
	 * enabled.
	 */
	void step(int step) {
		if (!isPaused()) {
			int sp = getTime();
			if (sp < 0) {
				return;
			}
			TimeConfig cfg = getTimeConfig();
			LayoutEditor itc = getEditor();
			if (!itc.isPaused()) {
				if (cfg.isUnitFactor() || !itc.getQueue().anyMatch(Accessory::isEnabled)) {
					updateTime(cfg.adjust(sp + step));
				}
			}
		}
	}

	void cancelTask(CancelCallback newTask) {
		CancelCallback old = this.pendingTask.getAndSet(newTask);
		if (old != null) {
			// A replaced task is always resolved with true.
			old.resolve(true);
		}
	}

	void scheduleTask(int factor) {
		int step = stepFor(factor);
		// Factor 50 gives step 5 and delay 100, so the time rises by the factor per 1000 delay
		// units. The time is first rounded up to a step multiple, so 37 becomes 40.
		int delay = 1000 * step / factor;
		int sp = getTime();
		int rem = sp % step;
		if (rem > 0) {
			updateTime(sp + step - rem);
		}
		TaskScheduler ds = getScheduler();
		cancelTask(ds.scheduleAtFixedRate(() -> stepTick(step), delay, delay));
	}

	@Override
	public void close() {
		cancelTask(null);
		timeScheduler.shutdown();
		super.close();
	}

	@Override
	public void setTimeConfig(TimeConfig cfg) {
		if (applyTimeConfig(cfg)) {
			// A pending timer is rescheduled so the step and delay of the new factor take effect.
			if (null != pendingTask.get()) {
				scheduleTask(cfg.getFactor());
			}
		}
	}
}
