package app.layout.model2;

import app.collect.immutable.Messages;

/**
 * The vendor or maker of a control decoder.
 */
public enum DecoderVendor implements StateQuery {

	/** No or unknown vendor */
	NONE(0, "-", null),

	/** The default vendor id. */
	DEFAULT(12, Messages.translate("decoder.default"), null),

	/** The vendor id for Rautenhaus */
	RSLX(8, "SLX 815/819", "Rautenhaus"),

	/** The vendor id for CalneVan StepControl */
	CALNEVAN(1, "CalneVan StepControl", "Fichtelbahn");

	/**
	 * name is the display text, and manufacturer is null for NONE and DEFAULT.
	 */
	private final String name, manufacturer;

	private final int value;

	private DecoderVendor(int value, String name, String manufacturer) {
		this.value = value;
		this.name = name;
		this.manufacturer = manufacturer;
	}

	public boolean isKnown() {
		return this != NONE;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean isUnknown() {
		return this == NONE || this == CALNEVAN;
	}

	@Override
	public boolean isClosed() {
		return this == RSLX;
	}

	@Override
	public boolean isOpen() {
		return StationaryCheck.isStationary(this);
	}

	/**
	 * Values do not follow declaration order, so persist getValue() rather than ordinal().
	 */
	public int getValue() {
		return value;
	}

}
