package app.station;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * The valid output states for a DCC track
 */
public enum TrackState implements ValueLookup<TrackState> {

	/**
	 * Not connected
	 */
	UNKNOWN(-1),

	/**
	 * The track output is switched off
	 */
	OFFLINE(0),

	/**
	 * All outputs are switched off
	 */
	STOP(1),

	/**
	 * All outputs are switched on
	 */
	GO(2),

	/**
	 * For programming mode
	 */
	PROGRAM(3),

	/**
	 * Single track decoder self protection active
	 */
	SHORT_CIRCUIT(4),

	/**
	 * Data connection to all attached units is established
	 */
	CONNECT(9);

	/**
	 * For mapping by value
	 */
	private static final EnumValueMap<TrackState> BY_VALUE =
			EnumValueMap.of(OFFLINE,
					STOP,
					GO,
					PROGRAM,
					SHORT_CIRCUIT,
					CONNECT);

	/**
	 * The attached numeric value
	 */
	private final int value;

	/**
	 * Construction from a constant
	 * @param value The encoded value
	 */
	TrackState(int value) {
		this.value = value;
	}

	/**
	 * Whether to enable external units
	 * @return True for a positive value (STOP,GO,PROGRAM,...)
	 */
	public boolean isActive() {
		// UNKNOWN (-1) and OFFLINE (0) are inactive. STOP through CONNECT are active.
		return value > 0;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Whether this is the connected state
	 * @return True if data connection to all units is established
	 */
	public boolean isConnect() {
		return this == CONNECT;
	}

	/**
	 * Whether this is the go-state
	 * @return True if track output is switched on
	 */
	public boolean isGo() {
		return this == GO;
	}

	/**
	 * Whether this is a stop-state
	 * @return The stop condition
	 */
	public boolean isStop() {
		return this == STOP;
	}

	@Override
	public TrackState fromValue(int value) {
		// A value missing from BY_VALUE falls back to the receiver, for example GO.fromValue(7)
		// gives GO. UNKNOWN is not in the map, so -1 also yields the receiver.
		return BY_VALUE.getOr(value,this);
	}
}
