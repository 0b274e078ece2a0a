/*
 * Lists the keys of locomotive metadata, each with the class its stored value must have and an
 * option class. The one-argument constructor uses the same class for both, so only OPTIONS reports
 * a different option class. get() ties every key to RollingStockType.LOCOMOTIVE. The predicates
 * single out ID, NAME, INTERFACE and ACTIVE, and summaryProperties names the keys used for a
 * locomotive summary.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.model.Category;
import app.station.Accessory;
import loco.protocol.Address;

/*
 * Metadata of locomotives
 */
public enum LocomotiveProperty implements Provider {
	NAME(String.class),
	DESCRIPTION(String.class),
	COMMENT(String.class),
	ID(Address3.class),
	/**
	 * OPTIONS stores a BitEnumSet, and getOptionClass reports DetectionType2 for it.
	 */
	OPTIONS(BitEnumSet.class, DetectionType2.class),
	INTERFACE(Accessory.class),
	ADDRESS(AddressChain.class),
	/**
	 * Address here is loco.protocol.Address from the imports, which is distinct from ADDRESS,
	 * whose values are AddressChain.
	 */
	DECODER(Address.class),
	CONFIGURATION(Configuration2.class),
	POLARITY(Polarity.class),
	ACTIVE(Boolean.class),
	TYPE(LocomotiveType.class),
	LENGTH(Float.class),
	GAUGE(Category.class),
	CABIN(VehicleSide.class),
	DELAY(Delay2.class),
	FEEDBACK_OFFSETS(FeedbackOffsets.class),
	FUNCTIONS_INFO(NamedPinTable.class),
	INITIAL_DIRECTION(Direction.class),
	KICKSTART(Integer.class),
	ACCELERATION(MassSimulation.class),
	DECELERATION(MassSimulation.class),
	SPEED_INFO(SpeedProfile.class),
	SPEED_INFO_BACKWARDS(SpeedProfile.class),
	SPEED_LIMIT(SpeedLimit.class),
	PERMISSIONS(ActionSet.class),
	MAINTENANCE(MaintenanceTime.class),
	FUEL(Fuel.class),
	IMAGE(ImageFile.class),
	TRAIN(RollingStock.class),
	DECODER_ID(ElementId.class);

	/*
	 * Commonly used properties of locomotives
	 */
	public static final PropertyDefinition<LocomotiveProperty> summaryProperties =	new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, INTERFACE, DECODER_ID);

	private final Class<?> valueClass;
	private final Class<?> altValueClass;

	/**
	 * Example: DELAY reports Delay2 from both getValueClass and getOptionClass.
	 */
	private LocomotiveProperty(Class<?> type) {
		this(type, type);
	}

	private LocomotiveProperty(final Class<?> type, final Class<?> alternateType) {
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

	public boolean isActive() {
		return this == ACTIVE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RollingStockType get() {
		return RollingStockType.LOCOMOTIVE;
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
		return this == LocomotiveProperty.NAME;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInterface() {
		return this == LocomotiveProperty.INTERFACE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class<?> getOptionClass() {
		return altValueClass;
	}
}
