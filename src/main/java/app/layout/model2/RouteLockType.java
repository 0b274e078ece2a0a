/*
 * Route lock types, each with a stored int code and a translated label.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

/**
 * Represents the various types of route locks.
 */
public enum RouteLockType implements ValueEnum<RouteLockType> {

	CRITICAL(0, "block.critical"),
	
	STRICT(1, "route.strict"),

	SHUNT(2, "route.shunt"),

	ENTER_OCCUPIED(3, "route.enter.occupied");

	private static final EnumValueMap<RouteLockType> VALUES_BY_CODE = EnumValueMap.of(values());
	
	private final int value;
	private final String label;
	
	private RouteLockType(int value, String label) {
		this.value = value;
		this.label = Messages.translate(label);
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	@Override
	public RouteLockType fromValue(int value) {
		// A code that is not in the map gives back the receiver: STRICT.fromValue(9) returns
		// STRICT, while any constant's fromValue(2) returns SHUNT.
		return VALUES_BY_CODE.getOr(value, this);
	}
	
}
