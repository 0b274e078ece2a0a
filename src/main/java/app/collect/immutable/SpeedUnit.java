/*
 * Each unit holds its factor to meters per second and its display symbol. Conversion multiplies by
 * the source factor and divides by the target's, e.g. 36 km/h becomes 36 * 0.2777… / 1 = 10 m/s;
 * transform converts into the default km/h.
 */
package app.collect.immutable;

public enum SpeedUnit implements FloatFunction {

	CM_S(0.01, "cm/s"),
	M_S(1, "m/s"),
	KM_H(0.2777777777777778, "km/h"),
	MPH(0.447_04, "mph");

	public static final SpeedUnit DEFAULT = SpeedUnit.KM_H;

	private final double factor;
	private final String symbol;

	SpeedUnit(double factor, String text) {
		this.factor = factor;
		symbol = text;
	}

	public float toMetersPerSecond(float length) {
		return convertFloatTo(M_S, length);
	}

	@Override
	public float transform(float value) {
		return convertFloatTo(DEFAULT, value);
	}

	public double convertTo(SpeedUnit target, double value) {
		// Same-unit conversion returns the input untouched, avoiding rounding.
		return this == target ? value : value * factor / target.factor;
	}

	@Override
	public String toString() {
		return symbol;
	}

	public float convertFloatTo(SpeedUnit target, float value) {
		// The product is computed in double and narrowed to float once, at the end.
		return this == target ? value : (float) (value * factor / target.factor);
	}

	public double toMetersPerSecondExact(double meters) {
		return convertTo(M_S, meters);
	}
}
