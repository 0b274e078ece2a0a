/*
 * Enumerates the property keys of a decoder, each with a value class and an option class. ID is
 * the identity key and NAME the name key, and KEY_SET groups a subset of the keys into a
 * PropertyDefinition.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.pathing.SelectionMode;

public enum DecoderProperty2 implements PropertyKeyFilter {

	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(Address3.class),
	/**
	 * OPTIONS is the only key whose option class (Station) differs from its value class
	 * (BitEnumSet); every other key reports its single class for both.
	 */
	OPTIONS(BitEnumSet.class, Station.class),
	TYPE(StationType.class),
	SELECTION(SelectionMode.class),
	THRESHOLD(Integer.class),
	BLOCKS(BlockList.class),
	TRAIN_TYPES(StationTrainTypes.class);
	
	public static final PropertyDefinition<DecoderProperty2> KEY_SET = new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, null, TRAIN_TYPES);
	
	private final Class<?> type;
	private final Class<?> valueType;
	
	private DecoderProperty2(Class<?> type) {
		this(type, type);
	}

	private DecoderProperty2(Class<?> type, Class<?> valueType) {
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
