/*
 * Describes a center measurement as three signals plus an x and y offset; createSource reports
 * MeasurementType.CENTER. of() wraps each signal with SignalLookup.lookup, and the getters read
 * the signals back through those holders on every call. equals compares the signals currently
 * held.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;

public final class CenterFeedback extends SignalLookup {

	private final ClearableHolder<Signal3> start;
	private final ClearableHolder<Signal3> middle;
	private final ClearableHolder<Signal3> end;
	private final float offsetX;
	private final float offsetY;

    private CenterFeedback(ClearableHolder<Signal3> start, ClearableHolder<Signal3> middle,
            ClearableHolder<Signal3> end, float offsetX, float offsetY) {
		this.start = start;
		this.middle = middle;
		this.end = end;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

    public static CenterFeedback of(Signal3 start, Signal3 middle, Signal3 end, float offsetX,
            float offsetY) {
		return new CenterFeedback(SignalLookup.lookup(start), SignalLookup.lookup(middle), SignalLookup.lookup(end),
				offsetX, offsetY);
	}

	@Override
	public MeasurementType createSource() {
		return MeasurementType.CENTER;
	}

	public Signal3 getStart() {
		return start.get();
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public Signal3 getMiddle() {
		return middle.get();
	}

	public Signal3 getEnd() {
		return end.get();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (CenterFeedback.class != obj.getClass())
			return false;
        CenterFeedback other = (CenterFeedback) obj;
		// Signals are compared by identity and offsets with float ==, so a NaN offset makes an
		// instance unequal to any other instance, even one built from the same values.
		if (getStart() != other.getStart())
			return false;
		if (getMiddle() != other.getMiddle())
			return false;
		if (getEnd() != other.getEnd())
			return false;
		if (offsetX != other.offsetX)
			return false;
		if (offsetY != other.offsetY)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Built from the two offsets only, so instances that differ just in their signals share a
		// hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(offsetX);
		result = prime * result + Float.floatToIntBits(offsetY);
		return result;
	}

	@Override
	public String toString() {
		return "Center feedback";
	}
}
