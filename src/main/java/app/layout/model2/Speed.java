package app.layout.model2;

import app.collect.immutable.Comparisons;
import app.collect.immutable.NumberHashes;

/**
 * A speed in kilometers per hour (km/h).<br/>
 * A zero or NaN value yields the shared <i>zero</i> instance.
 */
public final class Speed {

	private static final Speed ZERO = new Speed(0.0f);

	public static Speed of(float kmh) {
		// Zero and NaN both give ZERO, so a NaN speed reads back as 0. -0.0f equals 0 and also
		// maps to ZERO.
		return kmh == 0 || Float.isNaN(kmh) ? ZERO : new Speed(kmh);
	}

	private final float kmh;

	private Speed(float kmh) {
		this.kmh = kmh;
	}

	public float getKmh() {
		return kmh;
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj || obj != null && Speed.class == obj.getClass() && sameAs((Speed) obj);
	}

	public boolean sameAs(Speed that) {
		return Comparisons.equalFloats(this.kmh, that.kmh);
	}

	@Override
	public int hashCode() {
		return NumberHashes.hashFloat(kmh);
	}

	@Override
	public String toString() {
		return "Speed=" + kmh + " km/h";
	}

}
