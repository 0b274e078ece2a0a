/*
 * Immutable pair of an ObjectType state and a float length with value equality.
 */
package app.layout.model2;

public final class StateLength {
	private final ObjectType state;
	private final float length;

    public StateLength(ObjectType state, float length) {
		this.state = state;
		this.length = length;
	}

	public float getLength() {
		return length;
	}

	public ObjectType getState() {
		return state;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (StateLength.class != obj.getClass())
			return false;
        StateLength other = (StateLength) obj;
		if (state != other.state)
			return false;
		// Float == treats a NaN length as unequal to every length.
		if (length != other.length)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// state must be non-null here: equals accepts null, but this line dereferences it.
		return state.hashCode() ^ Float.floatToIntBits(length);
	}

	@Override
	public String toString() {
		return "State " + state + ", length=" + length;
	}
}
