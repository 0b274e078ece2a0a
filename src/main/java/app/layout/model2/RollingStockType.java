package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * The type of the rolling stock.
 */
public enum RollingStockType implements Labeled, ValueLookup<RollingStockType> {

	// @formatter:off

	/** An unknown type */
	UNKNOWN(0),

	// A rolling stock with a motor
	LOCOMOTIVE(1),

	/** A wagon without a motor */
	WAGON(2),

	/** A car */
	CAR(3);

	// @formatter:on

	private final int value;

	private RollingStockType(int value) {
		this.value = value;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public boolean hasLabel() {
		return this != UNKNOWN;
	}

	@Override
	public RollingStockType fromValue(final int normalized) {
		return LOOKUP.getOr(normalized, this);
	}

	private static final EnumValueMap<RollingStockType> LOOKUP = EnumValueMap.of(values());

}
