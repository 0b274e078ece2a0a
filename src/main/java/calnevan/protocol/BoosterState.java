/*
 * Maps the integer state codes a booster reports to enum constants and groups them into known,
 * programming, go and stopping states. Every lookup goes through one value map built once from all
 * constants.
 */
package calnevan.protocol;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * State of a booster
 */
public enum BoosterState implements ValueLookup<BoosterState> {
	UNKNOWN(-1), OFF(0), STOP(1), SOFTSTOP(2), GO(3), GO_IGN_WD(4), STATE_PROG(8), STATE_PROGBUSY(9), BUSY(13), QUERY(
			255);

	private static final EnumValueMap<BoosterState> lookup = EnumValueMap.of(values());

	private final int value;

	private BoosterState(int value) {
		this.value = value;
	}

	/**
	 * Codes with no constant, such as 5 or 7, give UNKNOWN.
	 */
	public static BoosterState fromValue3(int value) {
		return lookup.getOr(value, UNKNOWN);
	}

	@Override
	public BoosterState fromValue(int value) {
		// Unlike fromValue3, an unmapped code returns the constant this is called on instead of
		// UNKNOWN.
		return lookup.getOr(value, this);
	}

	@Override
	public int getValue() {
		return value;
	}

	public boolean isKnown() {
		return this != UNKNOWN;
	}

	public boolean isProgramming() {
		return this == STATE_PROG || this == STATE_PROGBUSY;
	}

	public boolean isGo() {
		return this == GO || this == GO_IGN_WD;
	}

	public boolean isStopping() {
		return this == OFF || this == STOP || this == SOFTSTOP;
	}
}
