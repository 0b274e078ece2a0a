/*
 * Parameter value types keyed by a stable int code, each paired with a Java class.
 */
package app.collect.immutable;

/**
 * Parameter value type.
 */
public enum ValueType implements ValueLookup<ValueType> {
	
	VOID(0, Object.class),
	BOOL(1, Boolean.class),
	INTEGER(2, Integer.class),
	FLOAT(3, Float.class),
	STRING(4, String.class);
	
	private static final EnumValueMap<ValueType> LOOKUP = EnumValueMap.of(values());

	private final int value;
	private final Class<?> type;
	
	private ValueType(int value, Class<?> type) {
		this.value = value;
		this.type = type;
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	@Override
	public ValueType fromValue(int value) {
		// Unknown codes fall back to the receiver itself, so STRING.fromValue(9) returns STRING.
		return LOOKUP.getOr(value, this);
	}

}
