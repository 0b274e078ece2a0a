/*
 * Lists the keys used to address the properties of a block, each with the class its value must
 * have and a separate option class. Most constants pass one class, which the one-argument
 * constructor copies into both fields; only OPTIONS differs. summaryProperties groups the keys
 * used for a block summary, and the is... predicates single out ID, NAME and INTERFACE.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.model.Category;
import app.station.Accessory;

public enum BlockProperty implements BlockPropertyKey {
	NAME(String.class), 
	DESCRIPTION(String.class), 
	COMMENT(String.class), 
	ID(Address3.class), 
	/**
	 * OPTIONS stores a BitEnumSet, and getOptionClass reports BlockFlag for it.
	 */
	OPTIONS(BitEnumSet.class, BlockFlag.class), 
	INTERFACE(Accessory.class), 
	ADDRESS(AddressChain.class), 
	POLARITY(Polarity.class), 
	ACTIVE(Boolean.class),
	TYPE(Capability.class), 
	DIRECTION(BlockDirection.class), 
	GAUGE(Category.class),
	LENGTH(Float.class),
	MARGIN(Float.class),
	SLOPE(Float.class),
	RELAY(SignalSource.class), 
	BOOSTER(Booster.class), 
	/**
	 * Fully qualified because the import of app.station.Accessory, used by INTERFACE, already
	 * takes the simple name.
	 */
	STATION(app.layout.model2.Accessory.class),
	CROSSING(CrossingLocation.class), 
	FEEDBACKS(FeedbackSet2.class),
	NEXT_SIDE_INFO(BlockSideInfo.class),
	PREV_SIDE_INFO(BlockSideInfo.class),
	SHUNT_DISTANCE(Float.class);
	
	/*
	 * Commonly used properties of blocks
	 */
	public static final PropertyDefinition<BlockProperty> summaryProperties =	new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, INTERFACE, SHUNT_DISTANCE);

	private final Class<?> valueClass;
	private final Class<?> altValueClass;

	/**
	 * Value class and option class end up the same; for example, LENGTH reports Float from both
	 * getters.
	 */
	private BlockProperty(Class<?> type) {
		this(type, type);
	}
	
	private BlockProperty(final Class<?> type, final Class<?> alternateType) {
		valueClass = type;
		altValueClass = alternateType;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isIdentity() {
		return this == ID;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getValueClass() {
		return valueClass;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isName() {
		return this == BlockProperty.NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInterface() {
		return this == BlockProperty.INTERFACE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getOptionClass() {
		return altValueClass;
	}
}
