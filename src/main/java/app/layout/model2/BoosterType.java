/*
 * Booster types with display labels, where only the label of OTHER comes from translation.
 * isDigital is true only for UCON, LODI, CALNEVAN and MCAN, and isSupported is true for every type
 * except OTHER.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

/*
 * Supported booster types.
 */
public enum BoosterType {
	UCON("μCon-Booster"),
	LODI("LoDi-Booster"),
	CALNEVAN("CalneVan"),
	UHLENBROCK("Uhlenbrock Power 4/7"),
	LDT("LDT DB-4"),
	MCAN("Märklin CAN"),
	
	OTHER(Messages.translate("booster.type.other"));

	private final String label;

	private BoosterType(final String label) {
		this.label = label;
	}
	
	public boolean isDigital() {
		return this == UCON || this == LODI || this == CALNEVAN || this == MCAN;
	}
	
	public boolean isSupported() {
		return this != OTHER;
	}
	
	@Override
	public String toString() {
		return label;
	}
}
