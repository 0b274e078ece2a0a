/*
 * Length units, each storing its size in metres; a conversion divides by the target's factor, and
 * transform converts into centimetres.
 */
package app.collect.immutable;

/**
 * Length scale with conversion factor to meter.
 */
public enum LengthUnit implements FloatFunction {
	
	MM(0.001, "mm"),
	CM(0.01, "cm"),
	DM(0.1, "dm"),
	M(1.0, "m"),
	IN(0.0254, "in"),
	FT(0.3048, "ft");
	
	public static final LengthUnit DEFAULT = CM;

	private final double factor;
	private final String symbol;

	private LengthUnit(double factor, String symbol) {
		this.factor = factor;
		this.symbol = symbol;
	}
	
	@Override
	public float transform(float v) {
		return convertTo(DEFAULT, v);
	}
	
	/** Converts value from this unit to target unit. */
	public float convertTo(LengthUnit target, float v) {
		if (this != target) {
			// For example, 2 in to cm gives 2 * 0.0254 / 0.01 = 5.08; the cast to float can lose
			// precision.
			v = (float) (v * factor / target.factor);
		}
		return v;
	}
	
	@Override
	public String toString() {
		return symbol;
	}

	public float toMetres(float v) {
		return convertTo(M, v);
	}

}
