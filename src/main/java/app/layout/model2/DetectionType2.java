/*
 * Enumerates detection options with numeric values and labels translated at enum initialization;
 * fromValue maps a number back through a value map.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum DetectionType2 implements ValueEnum<DetectionType2> {

	DETECTED (0, "vehicle.detected"),
	RACK (1, "track.rack"),
	SYMMETRICAL (2, "vehicle.symmetrical");

	
	private static final EnumValueMap<DetectionType2> OPTIONS_BY_VALUE = EnumValueMap.of(values());
	private final int value;
	private final String label;
	
	private DetectionType2 (int value, String labelKey) {
		this.value = value;
		this.label = Messages.translate(labelKey);
	}

	@Override
	public int getValue () {
		return value;
	}
	
	@Override
	public DetectionType2 fromValue (int value) {
		// Numbers with no constant, such as 9, fall back to DETECTED, whichever constant the call
		// is made on.
		return OPTIONS_BY_VALUE.getOr(value, DETECTED);
	}
	
	@Override
	public String toString () {
		return label;
	}
	
}
