/*
 * Binds a lane device and a side to a group number and a duration in seconds, as an immutable
 * value; matches lets callers look up entries by device and side.
 */
package app.layout.model2;

/**
 * An entry of an intersection, binding a lane on a given side to a group number and a duration.
 */
public final class IntersectionEntry {

	/**
	 * Gives null for a null device, so each instance has a point, which hashCode and toString
	 * need.
	 */
	public static IntersectionEntry of(RailDevice point, TrackSide side, int groupNr, float duration) {
		return point != null ? new IntersectionEntry(point, side, groupNr, duration) : null;
	}

	private final RailDevice point;

	private final TrackSide side;

	private final int groupNr;

	private final float duration;

	private IntersectionEntry(RailDevice point, TrackSide side, int groupNr, float duration) {
		this.point = point;
		this.side = side;
		this.groupNr = groupNr;
		this.duration = duration;
	}

	public RailDevice getPoint() {
		return point;
	}

	public TrackSide getSide() {
		return side;
	}

	public int getGroupNr() {
		return groupNr;
	}

	public float getDuration() {
		return duration;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (IntersectionEntry.class != obj.getClass()) {
			return false;
		}
		IntersectionEntry that = (IntersectionEntry) obj;
		return this.point == that.point && this.side == that.side && this.groupNr == that.groupNr
				&& this.duration == that.duration;
	}

	public boolean matches(RailDevice point, TrackSide side) {
		// A BOTH query side matches the entry whatever its own side; otherwise the sides must be
		// the same.
		return this.point == point && (side.isBoth() || this.side == side);
	}

	@Override
	public int hashCode() {
		// Side is left out of the hash; equals still checks it, so entries that differ only by
		// side simply share a hash.
		int result = 31 + point.hashCode();
		return (31 * result + groupNr) * 31 + Float.floatToIntBits(duration);
	}

	@Override
	public String toString() {
		return "Intersection lane=" + point.getName() + ", side=" + side + ", groupNr="
				+ groupNr + ", duration=" + duration + " s";
	}
}
