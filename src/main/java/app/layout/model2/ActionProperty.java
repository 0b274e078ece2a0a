/*
 * Enumerates the property keys of an action, each carrying the class of its value and an option
 * class. ID is flagged as the identity key and NAME as the name key, and KEY_SET gathers a subset
 * of the keys into a PropertyDefinition.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;

public enum ActionProperty implements PropertyKeyFilter {

	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(Address3.class),
	OPTIONS(BitEnumSet.class, RouteStatus.class),
	ACTIVE(Boolean.class),
	REPEAT_COUNT(Integer.class),
	ITEMS(CarRoute3.class);
	
	public static final PropertyDefinition<ActionProperty> KEY_SET = new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, null, ITEMS);
	
	private final Class<?> type;
	private final Class<?> valueType;
	
	/**
	 * Single-class keys report the same class both as value class and as option class.
	 */
	private ActionProperty(Class<?> type) {
		this(type, type);
	}

	private ActionProperty(Class<?> type, Class<?> valueType) {
		this.type = type;
		this.valueType = valueType;
	}
	
	@Override
	public boolean isIdentity() {
		return this == ID;
	}
	
	@Override
	public Class<?> getValueClass() {
		return type;
	}
	
	@Override
	public boolean isName() {
		return this == NAME;
	}
	
	@Override
	public Class<?> getOptionClass() {
		return valueType;
	}
	
}
