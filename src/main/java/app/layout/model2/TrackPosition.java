package app.layout.model2;

import app.collect.immutable.ImmutableList;

import java.util.Collection;

/**
 * A position inside a block or signal section, possibly without a measured value.
 */
public final class TrackPosition {

	/**
	 * NaN marks an unknown position. Test it with hasPosition, because NaN never compares equal to
	 * anything.
	 */
	public static float NO_POSITION = Float.NaN;

	public static TrackPosition of(Signal3 element) {
		return new TrackPosition(element, NO_POSITION);
	}

	public static TrackPosition at(Signal3 element, float position) {
		return new TrackPosition(element, position);
	}

	public static ImmutableList<TrackPosition> ofAll(Collection<Signal3> elements) {
		// Each element gets a position without a measured value.
		return ImmutableList.mapCollectionNonNull(elements, TrackPosition::of);
	}

	// -------------------------------------------------------------------------------------------------------------------------------------

	private final Signal3 element;

	private final float position;

	/**
	 * Creates a new position instance.
	 * 
	 * @param element
	 *            the block or signal section which is equipped with sensors to determine the position
	 * @param distance
	 *            the distance or position count measured by the sensors
	 */
	private TrackPosition(Signal3 element, float distance) {
		this.element = element;
		this.position = distance;
	}

	/**
	 * Indicates whether the given count falls inside the range of the element, starting at this position.
	 * 
	 * @param count
	 *            the untransformed position count
	 * @return <code>true</code> if this is the case
	 */
	public boolean contains(float count) {
		// The element's getSpeed() value serves as the extent. With position 10 and extent 5,
		// counts 10 up to but not including 15 match. A NaN position matches no count.
		float offset = count - position;
		return offset >= 0 && element != null && offset < element.getSpeed();
	}

	/**
	 * Determines the end position of the element.<br/>
	 * This is the position plus the element's extent or, if there is no element, the position itself.
	 * 
	 * @return the end position
	 */
	public float getEnd() {
		return element != null ? position + element.getSpeed() : position;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (TrackPosition.class != obj.getClass()) {
			return false;
		}
		TrackPosition that = (TrackPosition) obj;
		// A NaN position makes == false, so two positions without a value are equal only when they
		// are the same instance.
		return this.element == that.element && this.position == that.position;
	}

	@Override
	public int hashCode() {
		return (element != null ? element.hashCode() : 0) & Float.floatToIntBits(position);
	}

	@Override
	public String toString() {
		return (element != null ? element.getName() : "null") + ", position=" + position;
	}

	public Signal3 getElement() {
		return element;
	}

	public float getPosition() {
		return position;
	}

	public boolean hasPosition() {
		return !Float.isNaN(position);
	}

}
