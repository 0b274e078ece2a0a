/*
 * Property keys, each bound to the class of its value and the class of its options. The
 * one-argument constructor uses one class for both, so only OPTIONS differs, with BitEnumSet
 * values and OptionType options; isIdentity holds only for ID and isName only for NAME.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;

public enum PropertyKey2 implements PropertyKeyFilter {

	NAME(String.class),

	DESCRIPTION(String.class),

	COMMENT(String.class),

	ID(Address3.class),

	OPTIONS(BitEnumSet.class, OptionType.class),

	ACTIVE(Boolean.class),

	TYPE(RouteType.class),

	REPEAT_COUNT(Integer.class),

	RESERVATION_COUNT(Integer.class),

	RESERVED_START_COUNT(Integer.class),

	DIRECTION_CHANGE(RouteDirectionChange.class),

	ITEMS(TrainRoute2.class);

	public static final PropertyDefinition<PropertyKey2> DEFINITION =
			new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, null, ITEMS);

	private final Class<?> valueClass;

	private final Class<?> optionClass;

	PropertyKey2(Class<?> klass) {
		this(klass, klass);
	}

	PropertyKey2(Class<?> valueClass, Class<?> optionsClass) {
		this.valueClass = valueClass;
		optionClass = optionsClass;
	}

	@Override
	public boolean isIdentity() {
		return this == ID;
	}

	@Override
	public Class<?> getValueClass() {
		return valueClass;
	}

	@Override
	public boolean isName() {
		return this == NAME;
	}

	@Override
	public Class<?> getOptionClass() {
		return optionClass;
	}

}
