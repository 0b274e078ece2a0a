package app.layout.model2;

import app.collect.immutable.Comparisons;

/**
 * A turntable position given by a step and an optional rotation direction.
 */
public final class TurntablePosition implements LeveledSoundState {
	
	/**
	 * Step 0 with no direction; it is the only hidden position and encodes as 0.
	 */
	public static final TurntablePosition NONE = new TurntablePosition(0, null);

	/**
	 * Differs from NONE only by its direction, so it is active and encodes as 1. The editor draws
	 * a turntable with it, every position shown.
	 */
	public static final TurntablePosition ALL = new TurntablePosition(0, Boolean.TRUE);

	private final int step;
	private final Boolean clockwise;
	
	private TurntablePosition(int step, Boolean clockwise) {
		this.step = step;
		this.clockwise = clockwise;
	}

	/**
	 * Returns a position for the given step, or {@link #NONE} for a negative step.
	 * @param step the position
	 * @param clockwise the rotation direction
	 */
	public static TurntablePosition of(int step, boolean clockwise) {
		// Negative steps give NONE; any other step always carries a direction, so the result is
		// active.
		return step < 0 ? NONE : new TurntablePosition(step, clockwise);
	}
	
	/**
	 * Signed encoding: 0 is NONE, a positive v is step v-1 clockwise, and a negative v is step
	 * -v-1 counterclockwise. For example, 3 gives step 2 clockwise and -3 gives step 2
	 * counterclockwise.
	 */
	public static TurntablePosition fromValue(int value) {
		if (value == 0) {
			return NONE;
		} else {
			return value < 0
				? new TurntablePosition(-value - 1, Boolean.FALSE)
				: new TurntablePosition(value - 1, Boolean.TRUE);
		}
	}
	
	@Override
	public boolean isHidden() {
		// Identity check: a step-0 position other than NONE is not hidden.
		return this == NONE;
	}
	
	@Override
	public DeviceType getCategory() {
		return DeviceType.TURNTABLE;
	}
	
	public String describe() {
		return isHidden() ? "None" : "Step=" + getCount() + ", clockwise=" + isClockwise();
	}
	
	public boolean isClockwise() {
		// A null direction reads as clockwise.
		return clockwise != null ? clockwise : true;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		
		var state = (TurntablePosition) obj;
		return step == state.step && Comparisons.equalObjects(clockwise, state.clockwise);
	}

	@Override
	public TurntablePosition withCount(int count) {
		return withStep(count);
	}
	
	public TurntablePosition withStep(int step) {
		// Keeps the current direction, including null.
		return this.step == step ? this : new TurntablePosition(step, clockwise);
	}
	
	@Override
	public int getValue() {
		// Inverse of fromValue: step 2 clockwise gives 3, counterclockwise gives -3.
		return isHidden() ? 0 : isClockwise() ? getCount() + 1 : -getCount() - 1;
	}
	
	@Override
	public int hashCode() {
		// Uses the encoded value, so equal positions hash alike.
		return getValue();
	}
	
	@Override
	public boolean isActive() {
		return clockwise != null;
	}
	
	@Override
	public String name() {
		return Integer.toString(getValue());
	}
	
	@Override
	public String toString() {
		return describe();
	}

	@Override
	public boolean matches(ObjectType obj) {
		// Compares the step only and ignores direction, unlike equals.
		return obj instanceof TurntablePosition c && step == c.step;
	}
	
	@Override
	public int getCount() {
		return step;
	}
	
}
