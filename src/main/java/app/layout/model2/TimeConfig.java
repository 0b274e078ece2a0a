/*
 * Immutable clock configuration of a factor and a daily time range, with DEFAULT standing for
 * factor 1 and a zero range. Both factories hand back DEFAULT for that combination, which lets
 * isDefault test identity; adjust pulls a second of the week into the range.
 */
package app.layout.model2;

public final class TimeConfig {

	public static final TimeRange ZERO_RANGE = TimeRange.of(0, 0);

	public static TimeConfig DEFAULT = new TimeConfig(1, ZERO_RANGE);

	public static int DEFAULT_FACTOR = 1;

	private final int factor;
	private final TimeRange range;

	private TimeConfig(int factor, TimeRange range) {
		this.factor = factor;
		this.range = range;
	}

	public static TimeConfig create(int factor, int start, int end) {
		TimeRange r;
		// Zero start and end reuse ZERO_RANGE, so the identity test below is enough here, whereas
		// createWithRange must compare with sameRange.
		if (start == 0 && end == 0) {
			r = ZERO_RANGE;
		} else {
			r = TimeRange.of(start, end);
		}
		if (factor == DEFAULT_FACTOR && r == ZERO_RANGE) {
			return DEFAULT;
		}
		return new TimeConfig(factor, r);
	}

	public static TimeConfig createWithRange(int factor, TimeRange range) {
		if (factor == DEFAULT_FACTOR && range.sameRange(ZERO_RANGE)) {
			return DEFAULT;
		}
		return new TimeConfig(factor, range);
	}

	public int getFactor() {
		return factor;
	}

	public int adjust(int time) {
		// Times at or past one week are reset to 0 before the day and the second of day are
		// derived.
		if (time >= LayoutClock.SECONDS_PER_WEEK) {
			time = 0;
		}
		int startSeconds = LayoutClock.secondOfDay(time);
		// a time outside the range is moved to the range start on the same day
		if (!range.contains(startSeconds)) {
			var dayNum = LayoutClock.dayOfWeek(time);
			return LayoutClock.toSecondOfWeek(dayNum, range.getStart());
		}
		return time;
	}

	public TimeRange getRange() {
		return range;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null)
			return false;
		if (TimeConfig.class != o.getClass())
			return false;
		final TimeConfig other = (TimeConfig) o;
		return factor == other.factor && range.sameRange(other.range);
	}

	public boolean isDefault() {
		return this == DEFAULT;
	}

	public boolean isUnitFactor() {
		return factor == 1;
	}

	public int hashCode() {
		return factor ^ range.hashCode();
	}

	public String toString() {
		return "TimeConfig factor=" + factor + ", range=" + range;
	}
}
