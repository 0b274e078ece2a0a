/*
 * Drives a locomotive's decoder speed step toward a target, either at once or in timed steps
 * derived from a mass simulation. setSpeed builds a simulation from the current step and reference
 * value. evaluate then decides whether nothing changes, the ramp is cancelled, the speed is
 * written directly, or a new ramp starts with step scheduled 50 ms later. Each step call writes
 * the next increment and reschedules itself until the target is reached; reachTarget then clears
 * the target and may notify the optional DelayedSwitch. targetSpeed, lastStep and pendingTask are
 * read and written under this object's monitor.
 */
package app.signal;

import app.layout.model2.CancelCallback;
import app.layout.model2.DecoderStep;
import app.layout.model2.Locomotive3;
import app.layout.model2.MassSimulation;
import app.layout.model2.NamedPinTable;
import app.layout.model2.SpeedProfile;
import app.layout.model2.TaskScheduler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class to control the state of an engine.
 */
public final class SpeedController2<V extends Locomotive3> {
	
	private static enum SpeedChangeResult {
		NONE, CANCEL, DIRECT, RESET
	}

	private static final Logger logger = Logger.getLogger(SpeedController2.class.getName());
	
	private final V item;
	
	private final DelayedSwitch<V> listener;
	
	private CancelCallback pendingTask;
	
	/**
	 * -1 means no target; any other value is a decoder speed step.
	 */
	private int targetSpeed = -1;
	
	private MassSimulation lastStep = MassSimulation.NO_SIMULATION;
	
	/** Constructor. */
	public SpeedController2(V item) {
		this(item, null);
	}
	
	/** Constructor. */
	public SpeedController2(V item, DelayedSwitch<V> listener) {
		this.item = item;
		this.listener = listener;
	}

	private MassSimulation computeThrottle(int targetSpeed, float refValue) {
		// A zero reference value means no simulation. A NaN value keeps the item's own profile
		// without recalculation.
		if (refValue == 0f)
			return MassSimulation.NO_SIMULATION;
		
		MassSimulation step;
		int currentSpeed = item.getSpeedStep();
		if (currentSpeed == targetSpeed)
			step = MassSimulation.NO_SIMULATION;
		else {
			// Accelerating uses getAspect and decelerating uses getSignal.
			step = targetSpeed > currentSpeed ? item.getAspect() : item.getSignal();
			if (!Float.isNaN(refValue)) {
				SpeedProfile scale = item.getSpeedProfile();
				// The reference value is scaled by the display ratio, then recalculated over the
				// range from the current step to the target.
				step = step.recalculate(refValue * item.getDisplayInfo().getRatio(), currentSpeed, targetSpeed, scale);
				if (logger.isLoggable(Level.FINE))
					logger.fine(step.toString());
			}
		}
		return step;
	}

	private void applyTarget(int targetSpeed, MassSimulation step) {
		boolean c;
		int oldSpeed;
		synchronized (this) {
			// The pending task is cancelled under the lock so no scheduled step can act on the old
			// target. The listener is called outside the lock, and only when a task was actually
			// pending.
			c = cancelPending();
			oldSpeed = this.targetSpeed;
			this.targetSpeed = targetSpeed;
			lastStep = step;
		}
		if (c)
			notifyTargetReached(oldSpeed);
	}

	private synchronized SpeedChangeResult evaluate(int targetSpeed, MassSimulation step) {
		// The requested target is already pending.
		if (this.targetSpeed == targetSpeed)
			return SpeedChangeResult.NONE;
		
		int currentSpeed = item.getSpeedStep();
		// If the locomotive is already at the target, this is accepted as is when no ramp runs;
		// otherwise the running ramp is cancelled.
		if (currentSpeed == targetSpeed)
			// Accept "default" setting
			return this.targetSpeed == -1 ? SpeedChangeResult.NONE : SpeedChangeResult.CANCEL;
			
		final SpeedChangeResult result;
		if (step.isNone())
			result = SpeedChangeResult.DIRECT;
		else {
			// A new ramp starts when none runs or the simulation differs. For example, while
			// ramping up from 10 toward 30 with the same simulation, target 40 just moves the
			// target and keeps the schedule, whereas target 5 reverses and resets.
			if (this.targetSpeed == -1 || !lastStep.isSameAs(step))
				result = SpeedChangeResult.RESET;
			else {
				boolean speedUp = this.targetSpeed > currentSpeed;
				if (speedUp) {
					if (targetSpeed < currentSpeed) // Reverse
						result = SpeedChangeResult.RESET;
					else {
						this.targetSpeed = targetSpeed;
						lastStep = step;
						result = SpeedChangeResult.NONE;
					}
				} else {
					if (targetSpeed > currentSpeed)
						result = SpeedChangeResult.RESET;
					else {
						this.targetSpeed = targetSpeed;
						lastStep = step;
						result = SpeedChangeResult.NONE;
					}
				}
			}
		}
		return result;
	}

	private void notifyTargetReached(int oldTarget) {
		DelayedSwitch<V> l = listener;
		// The flag passed is true only when the finished target was step 0.
		if (l != null)
			l.scheduleRelease(oldTarget == 0);
	}

	private synchronized void scheduleStep(int delayMillis) {
		CancelCallback task = pendingTask;
		// Any earlier task is cancelled first, so at most one step callback is pending; without a
		// scheduler, no further steps run.
		if (task != null)
			task.resolve(false);
		TaskScheduler n = item.getScheduler();
		if (n != null)
			pendingTask = n.schedule(this::step, delayMillis);
		else
			pendingTask = null;
	}

	private boolean cancelPending() {
		CancelCallback task = pendingTask;
		if (task == null)
			return false;
		task.resolve(false);
		pendingTask = null;
		return true;
	}

	private synchronized MassSimulation getLastStep() {
		return lastStep;
	}

	private void applySpeed(int target) {
		item.setDecoderStep(target);
	}

	public void stop() {
		applyTarget(-1, MassSimulation.NO_SIMULATION);
	}

	/** Clears the target speed once it has been reached. */
	public int reachTarget(int targetSpeed) {
		int oldTarget;
		boolean c;
		synchronized (this) {
			oldTarget = this.targetSpeed;
			// Only a matching target is cleared. Whether a task was pending decides if -1 is
			// returned.
			if (oldTarget == targetSpeed) {
				c = cancelPending();
				oldTarget = this.targetSpeed;
				this.targetSpeed = -1;
				lastStep = MassSimulation.NO_SIMULATION;
			} else
				c = false;
		}
		// -1 tells step that the ramp has finished. Otherwise the caller gets the target that was
		// set, including when it matched but no task was pending.
		if (c) {
			notifyTargetReached(oldTarget);
			return -1;
		}
		return oldTarget;
	}

	/**
	 * Speed step change handler.
	 */
	void step() {
		int pendingTarget;
		int currentSpeed = item.getSpeedStep();
		if ((pendingTarget = reachTarget(currentSpeed)) == -1)
			return;
		
		DecoderStep increment = DecoderStep.NONE;
		// At standstill, an engine-sound pin with a positive number whose function is on makes the
		// increment DecoderStep.of(1, rpm). The simulation curve below is used only if that
		// increment is immediate.
		if (currentSpeed == 0) {
			// Check for engine spinup
			final NamedPinTable pins = item.getPinTable();
			int idx = pins.indexOfKey("sound.engine");
			if (idx >= 0) {
				int rpm = pins.getPin(idx).getNumber();
				if (rpm > 0 && item.getFunctions().get(idx))
					increment = DecoderStep.of(1, rpm);
			}
		}
		if (increment.isImmediate()) {
			SpeedProfile scale = item.getSpeedProfile();
			if (scale != null) {
				// The start point is adjusted to the profile. From standstill the ramp starts two
				// below the first index but not below 0, so a first index of 5 gives 3. Slowing to
				// 0 from below the first index continues from 1.
				if (currentSpeed == 0)
					currentSpeed = Math.max(scale.getFirstIndex() - 2, 0);
				else if (pendingTarget == 0 && currentSpeed < scale.getFirstIndex())
					currentSpeed = 1;
			}
			increment = getLastStep().toSpeedCurve(currentSpeed, pendingTarget);
			DelayedSwitch<V> l = listener;
			if (l != null)
				l.setActive(currentSpeed > pendingTarget);
		}
		// When the target is reached in one move, the ramp is cleared before the final step is
		// written. Otherwise the next step is scheduled after the increment's delay.
		if (increment.isImmediate() || increment.getStep() == pendingTarget) {
			stop();
			applySpeed(pendingTarget);
		} else {
			applySpeed(increment.getStep());
			scheduleStep(increment.getDelay());
		}
	}

	public void onIdle() {
		
	}
	
	/** Called to set the speed. */
	public void setSpeed(int targetSpeed, float refValue) {
		// Negative targets or non-positive reference values skip ramping and write the step
		// directly. NaN passes this check and reaches computeThrottle.
		if (targetSpeed < 0 || refValue <= 0f) {
			stop();
			applySpeed(targetSpeed);
			return;
		}
		
		MassSimulation step = computeThrottle(targetSpeed, refValue);
		SpeedChangeResult result = evaluate(targetSpeed, step);
		switch (result) {
		case RESET:
			applyTarget(targetSpeed, step);
			// The first ramp step runs 50 ms later instead of inline.
			scheduleStep(50);
			break;
		case CANCEL:
			stop();
			break;
		case DIRECT:
			stop();
			applySpeed(targetSpeed);
			break;
		default:
			// NONE
		}
	}
}
