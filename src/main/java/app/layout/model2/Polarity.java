/*
 * Three polarity states whose labels are translated once at class load. isKnown is true for NORMAL
 * and INVERTED, while UNKNOWN answers false to isInverted, isNormal and isKnown.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum Polarity {
	NORMAL(1, Messages.translate("polarity.normal")), 
	INVERTED(2, Messages.translate("polarity.inverted")),
	UNKNOWN(0, Messages.translate("polarity.unknown"));
	
	private final int value;
	private final String label;

	private Polarity(final int value, final String label) {
		this.value = value;
		this.label = label;
	}
	
	public boolean isInverted() {
		return this == INVERTED;
	}
	
	public boolean isKnown() {
		return this != UNKNOWN;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	public boolean isNormal() {
		return this == NORMAL;
	}
}
