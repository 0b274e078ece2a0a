/*
 * Immutable pair of delay values, one per travel direction, made only through the static
 * factories. of and ofSymmetric return the shared DEFAULT, 0.2 in both directions, instead of a
 * new object when the values match it. Other values always get a new instance, so two equal delays
 * can still be different objects and must be compared with equals.
 */
package app.layout.model2;

public final class Delay2 {

	public static final Delay2 DEFAULT =  new Delay2(0.2f, 0.2f);
	
	private final float forward, backward;
	
	private Delay2(final float forward, final float backward) {
		this.forward = forward;
		this.backward = backward;
	}
	
	/*
	 * Convenient method for delays with the same timer for both directions
	 */
	public static final Delay2 ofSymmetric(final float value) {
		// Checking only forward is enough because DEFAULT is symmetric: 0.2f yields DEFAULT, while
		// 0.5f yields a new 0.5/0.5 delay.
		return value == Delay2.DEFAULT.forward ? Delay2.DEFAULT : new Delay2(value, value);
	}
	
	public static final Delay2 of(final float forward, final float backward) {
		return forward == Delay2.DEFAULT.forward && backward == Delay2.DEFAULT.backward ? Delay2.DEFAULT : new Delay2(forward, backward);
	}
	
	public float getBackward() {
		return backward;
	}

	public float getForward() {
		return forward;
	}
	
	public float getFor(final Direction direction) {
		// Any direction whose isBackward() is false gets the forward value.
		return direction.isBackward() ? backward : forward;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean match = true;
		
		if (this != obj) {
			if (obj == null || Delay2.class != obj.getClass()) {
				match = false;
			} else {
				final Delay2 other = (Delay2) obj;
				match = forward == other.forward && backward == other.backward;
			}
		}
		return match;
	}

	public boolean isAsymmetric() {
		return forward != backward;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Float.floatToIntBits(forward);
		return prime * result + Float.floatToIntBits(backward);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "Delay forward=" + forward + ", backward=" + backward;
	}
}
