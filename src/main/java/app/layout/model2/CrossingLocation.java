/*
 * Holds an immutable pair of a crossing element and a float position on it, compared by element
 * identity and exact position value.
 */
package app.layout.model2;

/**
 * A position on a crossing element.
 */
public final class CrossingLocation {

	private final Junction2	track;

	private final float	position;

	private CrossingLocation(Junction2	track, float position) {
		this.track = track;
		this.position = position;
	}

	/**
	 * Returns null instead of an instance when the track is null, so every created location has a
	 * track, which hashCode and toString rely on.
	 */
	public static final CrossingLocation of(Junction2	track, float position) {
		return track != null ? new CrossingLocation(track, position) : null;
	}

	/**
	 * Returns the crossing element.
	 *
	 * @return the track
	 */
	public Junction2	getTrack() {
		return track;
	}

	/**
	 * Returns the position on the element.
	 *
	 * @return the position
	 */
	public float getPosition() {
		return position;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (CrossingLocation.class != obj.getClass()) {
			return false;
		}
		CrossingLocation other = (CrossingLocation) obj;
		// The track is compared by reference, not equals, and the position with ==.
		if (track != other.track || position != other.position) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return track.hashCode() ^ Float.floatToIntBits(position);
	}

	@Override
	public String toString() {
		return "Crossing " + track.getName() + ", position=" + position;
	}

}
