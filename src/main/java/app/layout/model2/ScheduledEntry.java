/*
 * Wraps a scheduled stop for a RollingStock with an active flag. The factories build inactive
 * entries and return null for a null unit; markStarted and withEnd return active copies.
 */
package app.layout.model2;

public final class ScheduledEntry extends ScheduledStop<RollingStock> {

	private final boolean flagged;

	private ScheduledEntry(long start, long end, RollingStock unit, WaitPosition position, boolean flagged) {
		super(start, end, unit, position);
		this.flagged = flagged;
	}

	public static ScheduledEntry ofStart(long start, RollingStock unit) {
		return (unit == null) ? null : new ScheduledEntry(start, 0, unit, WaitPosition.DEFAULT, false);
	}

	public static ScheduledEntry of(long start, RollingStock unit, long end, WaitPosition position) {
		return (unit == null) ? null : new ScheduledEntry(start, end, unit, position, false);
	}

	public static ScheduledEntry ofEnd(RollingStock unit, long end) {
		return (unit == null) ? null : new ScheduledEntry(0, end, unit, WaitPosition.DEFAULT, false);
	}

	public final boolean isActive() {
		return flagged;
	}

	/**
	 * Whether the wait has run out; an empty (eternal) wait never finishes.
	 */
	public boolean isFinished() {
		return !isEmpty() && elapsed > duration;
	}

	public ScheduledEntry markStarted() {
		if (flagged) {
			return this;
		}
		// The inherited fields duration, elapsed, item and period go back in the constructor order
		// start, end, unit, position.
		return new ScheduledEntry(duration, elapsed, item, period, true);
	}

	public ScheduledEntry withEnd(long end) {
		// Reuses this only when it is already active and the end is unchanged; otherwise the copy
		// is also marked active.
		if ((this.elapsed == end) && flagged) {
			return this;
		}
		return new ScheduledEntry(duration, end, item, period, true);
	}
}
