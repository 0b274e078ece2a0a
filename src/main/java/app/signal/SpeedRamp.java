/*
 * Steps an integer toward a target, either by fixed increments or by proportional jumps.
 */
package app.signal;

/** Moves an integer value linearly from a start value towards a target. */
final class SpeedRamp {

	private int current;

	private final int target;

	private final int delta;

	private final int interval;

	private final int duration;

	public SpeedRamp(int current, int target, int step, int duration) {
		this.current = current;
		this.target = target;
		this.delta = target - current;
		// Example: current 0, target 100, step 10, duration 1000 gives an interval of 100.
		this.interval = (delta == 0) ? 0 : (step * duration) / Math.abs(delta);
		this.duration = duration;
	}

	public int advance(int step) {
		int delta = this.delta;
		return current = delta == 0 ? target : (delta > 0 ? Math.min(current + step, target) : Math.max(current - step, target));
	}

	public int jumpTo(int progress) {
		int duration = this.duration;
		int delta = this.delta;
		// target - delta is the start value, so progress 500 of 1000 from 0 to 100 gives 50.
		return current = progress >= duration || delta == 0 ? target : (target - delta + delta * progress / duration);
	}

	public int getInterval() {
		return interval;
	}

	public boolean isFinished() {
		return current == target;
	}
}
