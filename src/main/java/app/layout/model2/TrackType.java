/*
 * Program track types, each with an int value and a translated label.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * Distinguishes the program tracks.
 */
public enum TrackType implements ValueLookup<TrackType> {

	SERVICE(0),

	MAIN(1);

	private final int value;
	private final String label;

	private TrackType(int value) {
		this.value = value;
		label = Messages.translate("program.track." + name().toLowerCase());
	}

	@Override
	public int getValue() {
		return value;
	}

	/** Determines whether this is MAIN */
	public boolean isMain() {
		return this == MAIN;
	}

	/** Determines whether this is SERVICE */
	public boolean isService() {
		return this == SERVICE;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public TrackType fromValue(int value) {
		if (this.value == value) {
			return this;
		} else {
			// A value other than the receiver's own maps to SERVICE only when it is 0 and to MAIN
			// otherwise; SERVICE.fromValue(5) gives MAIN, so unknown values never fail.
			return value == 0 ? SERVICE : MAIN;
		}
	}
	
}
