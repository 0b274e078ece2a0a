/*
 * Holds a crossing element with the crossing state it should take, as an immutable value keyed on
 * both.
 */
package app.layout.model2;

/**
 * A pair that combines the crossing element with the state which the crossing should imply.
 *
 */
public final class ElementPair {

	private final Junction2 crossing;

	private final CrossingState state;

	public ElementPair(Junction2 crossing, CrossingState state) {
		this.crossing = crossing;
		this.state = state;
	}

	public Junction2 getCrossing() {
		return crossing;
	}

	public CrossingState getState() {
		return state;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (ElementPair.class != obj.getClass()) {
			return false;
		}
		ElementPair that = (ElementPair) obj;
		// Both parts are compared by reference.
		return this.crossing == that.crossing && this.state == that.state;
	}

	@Override
	public int hashCode() {
		// Calls hashCode on both parts, so neither may be null here; the same holds for toString
		// with getName.
		return crossing.hashCode() ^ state.hashCode();
	}

	@Override
	public String toString() {
		return crossing.getName() + " -> " + state;
	}

}
