/*
 * Maps four operation codes to fixed ints, and maps ints back to constants through a lookup table
 * built once from values().
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

public enum BitOperation implements ValueLookup<BitOperation> {
	WRITE_BYTE(0),
	WRITE_BIT(1),
	READ_BYTE(2),
	READ_BLOCK(3),

	;

	private static final EnumValueMap<BitOperation> LOOKUP=EnumValueMap.of(values());
	private final int value;

	private BitOperation(int value) {
		this.value=value;
	}

	@Override
	public int getValue() {
		return value;
	}

	@Override
	public BitOperation fromValue(int value) {
		// An unknown value returns the constant this method was called on, not a fixed default.
		return LOOKUP.getOr(value,this);
	}

}
