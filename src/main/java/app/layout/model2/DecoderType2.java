/*
 * Lists decoder types, each with a numeric code, a display name and a vendor string, and sorts
 * them into fixed groups of constants: standard, supported, closed and unknown. isOpen leaves the
 * decision to StationaryCheck.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

/**
 * The decoder types that are known by this application.
 */
public enum DecoderType2 implements StateQuery {

	/**
	 * NONE and DEFAULT have no vendor; DEFAULT's display name is read from the message catalog
	 * when the enum is initialised.
	 */
	NONE(0, "-", null),
	
	DEFAULT(0, Messages.translate("decoder.default"), null),

	M74861(-4, "74861", "M\u00e4rklin"),

	M7687(-4, "7687", "M\u00e4rklin"),
	
	TT_DEC(-4, "TT-DEC", "Littfinski Daten Technik (LDT)"),

	DSD(16, "DSD", "digital-bahn.de"),

	HELJAN(24, "Heljan 89121", "www.heljan.dk"),

	F6915(100, "Fleischmann 6915", "Fleischmann"),

	DIGITURN(50, "Digiturn DR5052", "Digikeijs"),

	RSLX(8, "SLX 815/819", "Rautenhaus"),

	DSM(8, "DSM PIC", "St\u00e4rz"),

	MUET(16, "M\u00fct", "Digirail"),

	CALNEVAN(1, "CalneVan StepControl", "Fichtelbahn"),

	DTC(1, "DTC", "PrivoLin"),

	DRAAI15(4, "Draai15", "Jan Voorbeeld"),

	WALTHERS(0, "Walthers", "Walthers"),

	LENZ_DG(21, "Lenz Drehgleis", "Lenz");

	private final int code;
	private final String displayName;
	private final String vendor;
	
	private DecoderType2(int code, String displayName, String vendor) {
		this.code = code;
		this.displayName = displayName;
		this.vendor = vendor;
	}
	
	/**
	 * Determines whether this is a standard type.
	 */
	public boolean isStandard() {
		return this == M74861 || this == M7687 || this == TT_DEC || this == DSD;
	}
	
	/**
	 * Determines whether this is not {@link #NONE}.
	 */
	public boolean isKnown() {
		return this != NONE;
	}
	
	/**
	 * Determines whether this decoder type is supported.
	 */
	public boolean isSupported() {
		// The supported group includes DEFAULT and every standard type, but not NONE, DRAAI15 or
		// any type of the closed or unknown groups.
		return this == DEFAULT || this == M74861 || this == M7687 || this == TT_DEC || this == DSD || this == HELJAN || this == F6915 || this == DIGITURN || this == WALTHERS || this == LENZ_DG;
	}
	
	@Override
	public boolean isClosed() {
		return this == RSLX || this == DSM || this == MUET;
	}
	
	@Override
	public boolean isOpen() {
		return StationaryCheck.isStationary(this);
	}
	
	@Override
	public String toString() {
		// The display name is returned, so lists that show these constants show that name rather
		// than the constant name.
		return displayName;
	}
	
	@Override
	public boolean isUnknown() {
		// MUET belongs to both the closed and the unknown groups.
		return this == DTC || this == CALNEVAN || this == MUET;
	}

	/**
	 * Returns the code of this decoder type.
	 */
	public int getCode() {
		return code;
	}
	
}
