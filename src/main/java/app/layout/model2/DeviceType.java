package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * The device types of the layout, each bound to its element class and to the state object it takes.
 */
public enum DeviceType implements ValueLookup<DeviceType> {

	/**
	 * The numeric values skip 8 and 10; any value not declared here falls back as described at
	 * find and fromValue.
	 */
	UNKNOWN(0, Messages.translate("unknown"), Block.class, AccessoryState3.NONE),

	ASPECT(1, Messages.translate("aspect"), ItemMarker.class, AccessoryState2.NONE),

	TURNOUT(2, Messages.translate("turnout"), Controllable.class, SectionSpec.NONE),

	SIGNAL(3, Messages.translate("signal"), Junction.class, BaseAspect.NONE),

	DECOUPLER(4, Messages.translate("decoupler"), SignalSource2.class, DecouplerState.NONE),

	RELAY(5, Messages.translate("relay"), SignalSource.class, AccessoryState.NONE),

	LIGHT(6, Messages.translate("light"), Signal.class, LightState.NONE),

	SOUND(7, Messages.translate("sound"), Decoder.class, SoundState.NONE),

	CROSSING(9, Messages.translate("crossing"), Junction2.class, CrossingState.NONE),

	TURNTABLE(11, Messages.translate("turntable"), RouteElement.class, TurntablePosition.NONE),

	TRANSFER_TABLE(12, Messages.translate("transfer.table"), Layout.class, TransferTable.EMPTY),

	SHIFT_TABLE(13, Messages.translate("shift.table"), ShiftTableControl.class, ShiftTableState.NONE);

	private final int value;

	private final String label;

	private final Class<? extends Block> elementClass;

	private final ObjectType behaviour;

	private DeviceType(final int value, final String label, final Class<? extends Block> elementClass, ObjectType behaviour) {
		this.value = value;
		this.label = label;
		this.elementClass = elementClass;
		this.behaviour = behaviour;
	}

	/**
	 * This is the runtime class of the constant given as this type's state, which may be a
	 * subclass of the declared state type.
	 */
	public Class<? extends ObjectType> getBehaviourClass() {
		return (Class<? extends ObjectType>) behaviour.getClass();
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean isRelay() {
		return this == RELAY;
	}

	public boolean isAspect() {
		return this == ASPECT;
	}

	public boolean isTurnout() {
		return this == TURNOUT;
	}

	public boolean isCrossing() {
		return this == CROSSING;
	}

	/**
	 * All three table kinds count as tables, so a new table type must be added to this check.
	 */
	public boolean isTable() {
		return this == TURNTABLE || this == TRANSFER_TABLE || this == SHIFT_TABLE;
	}

	/**
	 * Kinds a command station keeps no accessory object for: all but turnouts, signals, relays and
	 * decouplers.
	 */
	public boolean isInternal() {
		return !(this == TURNOUT || this == SIGNAL || this == RELAY || this == DECOUPLER);
	}

	/**
	 * Kinds that take a new state at once, so the state they were set to is their state; the
	 * tables move and reach it later (their current state follows when the move completes).
	 */
	public boolean isDirect() {
		return !isTable();
	}

	public boolean isLight() {
		return this == LIGHT;
	}

	/**
	 * Unrecognized values map to UNKNOWN.
	 */
	public static DeviceType find(final int normalized) {
		return LOOKUP.getOr(normalized, UNKNOWN);
	}

	@Override
	public DeviceType fromValue(final int normalized) {
		return LOOKUP.getOr(normalized, this);
	}

	private static final EnumValueMap<DeviceType> LOOKUP = EnumValueMap.of(values());

}
