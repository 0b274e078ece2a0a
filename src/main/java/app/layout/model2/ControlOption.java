/*
 * Enumerates control options, each with a numeric value and a label translated once when the enum
 * is initialized; fromValue maps numbers back to constants through a value map.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum ControlOption implements ValueEnum<ControlOption> {

	SET_ACCESSORY_ALWAYS (0, "control.option.accessory.always"),
	RESET_TURNOUTS (1, "control.option.turnouts.reset"),
	/** Interfaces without vehicle control still send the vehicles' function changes. */
	FUNCTION_CONTROL (2, "control.option.function.control");

	
	private static final EnumValueMap<ControlOption> OPTIONS_BY_VALUE = EnumValueMap.of(values());
	private final int value;
	private final String label;
	
	private ControlOption (int value, String key) {
		this.value = value;
		this.label = Messages.translate(key);
	}
	
	@Override
	public int getValue () {
		return value;
	}
	
	@Override
	public ControlOption fromValue (int value) {
		// Unknown numbers fall back to SET_ACCESSORY_ALWAYS, so fromValue(5) returns it; the
		// constant it is called on plays no part.
		return OPTIONS_BY_VALUE.getOr(value, SET_ACCESSORY_ALWAYS);
	}
	
	@Override
	public String toString () {
		return label;
	}
	
}
