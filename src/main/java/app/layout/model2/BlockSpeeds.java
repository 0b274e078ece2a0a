/*
 * Immutable set of five speed values for a block, with shared ZERO and DEFAULT instances.
 * Instances come only from the constants and from of, which hands back ZERO when every argument is
 * zero, so all-zero speeds share one object.
 */
package app.layout.model2;

public final class BlockSpeeds {

	public static final BlockSpeeds ZERO = new BlockSpeeds(0, 0, 0, 0, 0);

	/**
	 * Maximum 100, expected stop 70, restricted 50, brake 30 and shunt 40, in argument order.
	 */
	public static final BlockSpeeds DEFAULT = new BlockSpeeds(100, 70f, 50f, 30f, 40f);

	private final float maxSpeed;

	private final float expectedStop;

	private final float restricted;

	private final float brake;

	private final float shunt;

	private BlockSpeeds(float maximum, float expectedStop, float restricted, float brake, float shunt) {
		this.maxSpeed = maximum;
		this.expectedStop = expectedStop;
		this.restricted = restricted;
		this.brake = brake;
		this.shunt = shunt;
	}

	public static final BlockSpeeds of(float maximum, float expectedStop, float restricted, float brake,
									   float shunt) {
		// Canonicalizes to ZERO; because the test uses ==, -0f also counts as zero here.
		if (maximum == 0 && expectedStop == 0 && restricted == 0 && brake == 0 && shunt == 0) {
			return ZERO;
		}
		return new BlockSpeeds(maximum, expectedStop, restricted, brake, shunt);
	}

	public float getBrake() {
		return brake;
	}

	public float getExpectedStop() {
		return expectedStop;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public float getRestricted() {
		return restricted;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (BlockSpeeds.class != other.getClass()) {
			return false;
		}
		final BlockSpeeds that = (BlockSpeeds) other;
		return this.maxSpeed == that.maxSpeed && this.expectedStop == that.expectedStop &&
						this.restricted == that.restricted && this.brake == that.brake && this.shunt == that.shunt;
	}

	public float getShunt() {
		return shunt;
	}

	/**
	 * Compares field by field through equals rather than by identity, so it returns true as soon
	 * as any of the five speeds differs from zero.
	 */
	public boolean isNonZero() {
		return !ZERO.equals(this);
	}

	public int hashCode() {
		// Hashes the bit pattern of each float in field order, starting from 31.
		int result = 31 + Float.floatToIntBits(maxSpeed);
		result = 31 * result + Float.floatToIntBits(expectedStop);
		result = 31 * result + Float.floatToIntBits(restricted);
		result = 31 * result + Float.floatToIntBits(brake);
		result = 31 * result + Float.floatToIntBits(shunt);
		return result;
	}

	public String toString() {
		return "Block speeds: maximum=" + maxSpeed + ", expectedStop=" + expectedStop + ", restricted=" +
						restricted + ", brake=" + brake + ", shunt=" + shunt;
	}
}
