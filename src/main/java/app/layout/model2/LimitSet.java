/*
 * Maps a measured value of one measurement type to an alert level, using an ordered list of upper
 * bounds above a minimum. Three shared sets cover voltage, current and temperature, and create
 * builds any other. The limits must be in ascending order, because levelFor walks them from the
 * first and stops at the first bound not below the value. getSpan and getMaximum also take the
 * last entry as the top of the range.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Iterator;
import java.util.function.Consumer;

public final class LimitSet implements Iterable<QualityLimit> {

	/**
	 * Each limit is an inclusive upper bound. 11 V falls to WARNING (above 10, at most 12), 22 V
	 * falls to WARNING through the 24 bound, and anything over 28 V falls to NONE.
	 */
	public static final LimitSet voltageLimits = create(MeasurementType2.VOLTAGE, 0, ImmutableList.of5(
		QualityLimit.of(AlertLevel.EMERGENCY, 10f),
		QualityLimit.of(AlertLevel.WARNING, 12f),
		QualityLimit.of(AlertLevel.GOOD, 20f),
		QualityLimit.of(AlertLevel.WARNING, 24f),
		QualityLimit.of(AlertLevel.EMERGENCY, 28f)
			));

	public static final LimitSet currentLimits = create(MeasurementType2.CURRENT, 0, ImmutableList.of3(
		QualityLimit.of(AlertLevel.GOOD, 2f),
		QualityLimit.of(AlertLevel.WARNING, 3f),
		QualityLimit.of(AlertLevel.EMERGENCY, 4f)
			));

	public static final LimitSet temperatureLimits = create(MeasurementType2.TEMPERATURE, 0, ImmutableList.of3(
		QualityLimit.of(AlertLevel.COOL, 40f),
		QualityLimit.of(AlertLevel.WARM, 60f),
		QualityLimit.of(AlertLevel.HOT, 100f)
			));

	public static final LimitSet create(MeasurementType2 type, float min, ImmutableList<QualityLimit> limits) {
		return new LimitSet(type, min, limits);
	}

	private final MeasurementType2 type;
	private final float minimum;
	private final ImmutableList<QualityLimit> limits;

	private LimitSet(MeasurementType2 type, float min, ImmutableList<QualityLimit> limits) {
		this.type = type;
		this.minimum = min;
		this.limits = limits;
	}

	public float getSpan() {
		// The span runs from the minimum to the last limit, which is 28 for the voltage set.
		return limits.isEmpty() ? 0 : limits.get(limits.size() - 1).getValue() - minimum;
	}

	public MeasurementType2 getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		LimitSet other = (LimitSet) obj;
		// Only minimum and limits are compared, not type, so hashCode also leaves type out to stay
		// consistent with equals.
		return minimum == other.minimum && limits.contentEquals(other.limits);
	}

	@Override
	public void forEach(Consumer<? super QualityLimit> action) {
		limits.forEach(action);
	}

	public QualityLimit getLimit(int index) {
		return limits.get(index);
	}

	@Override
	public int hashCode() {
		return limits.hashCode() ^ Float.floatToIntBits(minimum);
	}

	public int size() {
		return limits.size();
	}

	public boolean isEmpty() {
		return limits.isEmpty();
	}

	@Override
	public Iterator<QualityLimit> iterator() {
		return limits.iterator();
	}

	public float getMaximum() {
		// Like getSpan, the maximum is the last limit.
		return limits.isEmpty() ? minimum : limits.get(limits.size() - 1).getValue();
	}

	@Override
	public String toString() {
		return type + ", min=" + minimum + ", limits " + limits;
	}

	public float getMinimum() {
		return minimum;
	}

	/**
	 * Values below the minimum, NaN, and values above the last limit all yield NONE. With the
	 * current set, exactly 2 yields GOOD and 2.5 yields WARNING.
	 */
	public AlertLevel levelFor(float value) {
		if (Float.isNaN(value) || value < minimum)
			return AlertLevel.NONE;
		for (QualityLimit ql : limits) {
			if (value <= ql.getValue())
				return ql.getQuality();
		}
		return AlertLevel.NONE;
	}

}
