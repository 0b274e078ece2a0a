/*
 * Key pairing a KeyStroke with a SortableObject. Two keys are equal when the strokes agree per
 * isSameKey and both hold the very same SortableObject instance.
 */
package app.layout.model2;

import app.collect.immutable.KeyStroke;
import app.collect.immutable.KeyedMarker;

public final class TrackKey implements KeyedMarker<KeyStroke> {
	private final KeyStroke track;
	private final SortableObject direction;
	
	public TrackKey(final KeyStroke track, final SortableObject pointer) {
		this.track = track;
		direction = pointer;
	}
	
	public boolean matches(final TrackKey other) {
		return track.isSameKey(other.track) && direction == other.direction;
	}

	public SortableObject getDirection() {
		return direction;
	}

	public KeyStroke getTrack() {
		return track;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		// Only exact TrackKey instances compare, through matches.
		return this == obj ? true : obj == null || TrackKey.class != obj.getClass() ? false : matches((TrackKey) obj);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 1;
		hash = prime * hash + track.hashCode();
		// direction must be non-null here and in toString, or these throw NullPointerException.
		return prime * hash + direction.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return track + " : " + direction.getName();
	}
}
