package app.layout.model2;

public interface RouteSegment extends ObjectType {

	/**
	 * The national aspect enums share these; SignalState and the other implementations give their own.
	 */
	default ContactMode getSegment() {
		return ContactMode.NONE;
	}

	@Override
	default DeviceType getCategory() {
		return SignalUtils.getSignalType(this);
	}

	/**
	 * The bit value of the lamps; two aspects can share it.
	 */
	@Override
	default int getValue() {
		return getNode().getBits();
	}

	@Override
	default boolean matches(ObjectType other) {
		return ObjectEquality.isSame(this, other);
	}
	
	/**
	 * getNode is the part RouteList2 reads to filter and rank candidates.
	 */
	RouteSegment getOpposite();
	
	SignalAspect getNode();
	
	SignalStandard getTrack();
}
