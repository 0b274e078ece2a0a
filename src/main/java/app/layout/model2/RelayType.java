package app.layout.model2;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.Messages;

/**
 * Represents the various types of relays.
 */
public enum RelayType implements Device {

	/**
	 * NONE has one state, so its mapping holds a single entry at index 0.
	 */
	NONE(Messages.translate("accessory.state.none"), AccessoryState.NONE),
	
	/**
	 * ON_OFF maps INACTIVE to 0 and ACTIVE to 1; A_B maps GREEN to 0 and RED to 1.
	 */
	ON_OFF(Messages.translate("relay.type.onoff"), AccessoryState.INACTIVE, AccessoryState.ACTIVE),
	
	A_B(Messages.translate("relay.type.ab"), AccessoryState.GREEN, AccessoryState.RED);
	
	private final String label;
	private final ImmutableList<AccessoryState> states;
	private final StateMapping aspects;

	private RelayType(String label, AccessoryState... states) {
		this.label = label;
		// The constructor's state order is the index order, so reordering arguments changes the
		// mapped indexes.
		this.states = ImmutableList.copyOfArray(states);
		// each state is mapped to its 0-based index
		this.aspects = StateMapping.of(DeviceType.RELAY, ImmutableList.generateNonNull(states.length, 
			i -> new RouteOutputSet(states[i], i)
		));
	}

	/**
	 * Determines whether this is not {@link #NONE}.
	 */
	public boolean isConfigured() {
		return this != NONE;
	}
	
	@Override
	public DeviceType getType() {
		return DeviceType.RELAY;
	}
	
	@Override
	public StateMapping getKind() {
		return aspects;
	}
	
	/**
	 * Returns the states of this type in the order of their 0-based index.
	 */
	public ImmutableList<AccessoryState> getStates() {
		return states;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	/**
	 * Determines whether this is the {@link #A_B} mode.
	 */
	public boolean isAB() {
		return this == A_B;
	}
	
	/**
	 * Determines whether this is the {@link #ON_OFF} mode.
	 */
	public boolean isOnOff() {
		return this == ON_OFF;
	}
	
}
