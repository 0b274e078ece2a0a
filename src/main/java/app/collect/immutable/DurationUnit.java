package app.collect.immutable;

/**
 * Duration units with conversion factor to seconds.
 */
public enum DurationUnit implements FloatFunction {
	
	MS(0.001, "ms"),
	S60(1.0 / 60, "/60 s"),
	S(1.0, "s"),
	M(60.0, "m"),
	H(60 * 60.0, "h");
	
	public static final DurationUnit DEFAULT = S;

	private final double factor;
	private final String symbol;

	private DurationUnit(double factor, String symbol) {
		this.factor = factor;
		this.symbol = symbol;
	}
	
	/**
	 * Converts to seconds, the DEFAULT unit.
	 */
	@Override
	public float transform(float v) {
		return convertTo(DEFAULT, v);
	}
	
	/** Converts value from this unit to target unit. */
	public float convertTo(DurationUnit target, float v) {
		if (this != target) {
			// Computed in double, then narrowed: 90 S to M gives 1.5, 1 H to MS gives 3600000;
			// equal units return v untouched.
			v = (float) (v * factor / target.factor);
		}
		return v;
	}
	
	@Override
	public String toString() {
		return symbol;
	}

}
