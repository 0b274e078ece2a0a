/*
 * Vehicle events with a numeric code and a label translated from their message key.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum VehicleEvent implements ValueEnum<VehicleEvent> {

	DETECTED(0, "vehicle.detected"),

	CONTROL(1, "wagon.control");

	private static final EnumValueMap<VehicleEvent> VALUES = EnumValueMap.of(values());

	private final int code;

	private final String label;

	VehicleEvent(int value, String name) {
		this.code = value;
		this.label = Messages.translate(name);
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public VehicleEvent fromValue(int value) {
		// Unlike the receiver-based fallback of the other value enums here, unknown codes map to
		// DETECTED whichever constant this is called on.
		return VALUES.getOr(value, DETECTED);
	}

	@Override
	public String toString() {
		return label;
	}
}
