package app.station;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.NamedValue;

/**
 * Represents a locomotive protocol.
 */
public enum Protocol implements NamedValue<Protocol> {

	NONE(0, "-"),
	DCC(1, "DCC"),
	MOTOROLA(2, "Motorola"),
	MFX(3, "MFX"),
	BRAREVAN(4, "Brarevan");

	private final int value;
	private final String label;

	private Protocol(int value, String label) {
		this.value = value;
		this.label = label;
	}

	@Override
	public int getValue() {
		return value;
	}

	/**
	 * Checks if a protocol is set
	 * @return {@code true} unless NONE
	 */
	public boolean isDefined() {
		return this != NONE;
	}

	@Override
	public Protocol fromValue(int bits) {
		// Unknown values fall back to this constant, not to NONE. For example, DCC.fromValue(9)
		// returns DCC. Use forCode for a NONE fallback.
		return byValue.getOr(bits, this);
	}

	/**
	 * Returns a protocol instance for a numeric code
	 * @param code the protocol code
	 * @return a Protocol instance, or NONE if unknown
	 */
	public static final Protocol forCode(int code) {
		return byValue.getOr(code, NONE);
	}

	@Override
	public String toString() {
		return label;
	}

	/**
	 * This is initialized after the constants, so values() already holds all five.
	 */
	private static final EnumValueMap<Protocol> byValue = EnumValueMap.of(values());
}
