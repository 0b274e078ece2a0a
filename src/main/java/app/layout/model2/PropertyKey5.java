package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import loco.protocol.Address;
import app.station.Accessory;

/** Property collection for car */
public enum PropertyKey5 implements Provider {

	// inherently named:
	/** assigned name */
	NAME(String.class),
    /** notes about the car */
	DESCRIPTION(String.class),
	/** comment */
	COMMENT(String.class),
	// identifier
	/** Car id */
	ID(Address3.class),
	// features
	/** car options */
	OPTIONS(BitEnumSet.class, CarOption.class),
	/** info about link of the programming interface */
	INTERFACE(Accessory.class),
	/** decoder address */
	ADDRESS(AddressChain.class),
	/** decoder */
	DECODER(Address.class),
	/** configuration */
	CONFIGURATION(Configuration2.class),
	/** whether the car is active */
	ACTIVE(Boolean.class),

	// role of the car:
	/** Car type */
	TYPE(CarType.class),
	/** Car length */
	LENGTH(Float.class),
	/** profile */
	PROFILE(Integer.class),

	// driver settings:
	/** delay */
	DELAY(Delay2.class),
	/** Feedback offsets */
	FEEDBACK_OFFSETS(FeedbackOffsets.class),
	/** function information */
	FUNCTIONS_INFO(NamedPinTable.class),
	/** acceleration properties */
	ACCELERATION(MassSimulation.class),
	/** deceleration properties */
	DECELERATION(MassSimulation.class),
	/** speed information */
	SPEED_INFO(SpeedProfile.class),
	/** speed limit */
	SPEED_LIMIT(SpeedLimit.class),

	// assignment
	/** permissions */
	PERMISSIONS(TurnoutSet.class),
	/** maintenance */
	MAINTENANCE(MaintenanceTime.class),
	/** fuel */
	FUEL(Fuel.class),
	/** image */
	IMAGE(ImageFile.class),
	/** routes */
	ROUTES(StopSelection.class),
	/** decoder id */
	DECODER_ID(ElementId.class),

	;

    /**
     * Primary keys: name, description, comment, id, interface and decoder id.
     */
    public static final PropertyDefinition<PropertyKey5> PRIMARY_KEYS = new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT,
    		ID, INTERFACE, DECODER_ID);


	private final Class<?> valueClass;
	private final Class<?> secondaryClass;

	/**
	 * Keys with a single class use it as the secondary class too.
	 */
	private PropertyKey5(Class<?> valueCls) {
		this(valueCls, valueCls);
	}

	/**
	 * For OPTIONS the secondary class is the enum held by the bit set.
	 */
	private PropertyKey5(Class<?> valueCls, Class<?> optionCls) {
		valueClass = valueCls;
		secondaryClass = optionCls;
	}

	@Override
	public boolean isIdentity() {
		return this == ID;
	}

	@Override
	public RollingStockType get() {
		// Every key of this enum belongs to the CAR type.
		return RollingStockType.CAR;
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
	public boolean isInterface() {
		return this == INTERFACE;
	}

	@Override
	public Class<?> getOptionClass() {
		return secondaryClass;
	}

}
