/*
 * Immutable point of a speed profile, pairing a position with a maximum speed.
 */
package app.layout.model2;

public final class SpeedPosition implements Comparable<SpeedPosition> {

	private final float position;

	private final float maxSpeed;

	private SpeedPosition(float position, float maxSpeed) {
		this.position = position;
		this.maxSpeed = maxSpeed;
	}

	public static SpeedPosition of(float position, float speed) {
		return new SpeedPosition(position, speed);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (SpeedPosition.class != other.getClass()) {
			return false;
		}
		final SpeedPosition that = (SpeedPosition) other;
		return this.position == that.position && this.maxSpeed == that.maxSpeed;
	}

	@Override
	public int hashCode() {
		// Mixes the raw bit patterns of both floats with XOR.
		return Float.floatToIntBits(position) ^ Float.floatToIntBits(maxSpeed);
	}

	/**
	 * Orders by position alone through Float.compare, so two values with the same position compare
	 * as 0 while equals still tells their speeds apart; positions 2.5 and 10 sort 2.5 first.
	 */
	@Override
	public int compareTo(SpeedPosition other) {
		return Float.compare(this.position, other.position);
	}

	@Override
	public String toString() {
		return "position=" + position + ", maxSpeed=" + maxSpeed;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public float getPosition() {
		return position;
	}
}
