/*
 * Immutable speed limit made of a train command kind and a float speed, where NaN marks a limit
 * without a speed. Equality needs the same kind constant and speeds judged equal by
 * Comparisons.equalFloats.
 */
package app.layout.model2;

import app.collect.immutable.Comparisons;
import app.collect.immutable.NumberHashes;

public final class SpeedLimit2 {

	private final TrainCommand kind;

	private final float speed;

	private SpeedLimit2(TrainCommand kind, float speed) {
		this.kind = kind;
		this.speed = speed;
	}

	public static SpeedLimit2 of(TrainCommand kind, float speed) {
		return new SpeedLimit2(kind, speed);
	}

	public boolean sameAs(SpeedLimit2 that) {
		return this.kind == that.kind && Comparisons.equalFloats(this.speed, that.speed);
	}

	public TrainCommand getKind() {
		return kind;
	}

	public float getSpeed() {
		return speed;
	}

	/**
	 * False only when speed is NaN; every other value, including zero and infinity, counts as a
	 * speed.
	 */
	public boolean hasSpeed() {
		return !Float.isNaN(speed);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || SpeedLimit2.class != o.getClass())
			return false;
		SpeedLimit2 that = (SpeedLimit2) o;
		return sameAs(that);
	}

	@Override
	public int hashCode() {
		return (kind.hashCode() + 31) * 31 + NumberHashes.hashFloat(speed);
	}

	@Override
	public String toString() {
		return kind.name() + " -> " + speed;
	}
}
