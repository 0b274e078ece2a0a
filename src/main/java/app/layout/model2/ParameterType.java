/*
 * Lists configuration parameter kinds, each with a translated label and an allowed int range;
 * constructors without a range use 0 to 255, and the label key comes from either the lower-cased
 * constant name or an explicit key suffix.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum ParameterType {
	DEFAULT,

	/**
	 * A constant with an empty body {} becomes an anonymous subclass, so its getClass() is not
	 * ParameterType.class, while getDeclaringClass() still is.
	 */
	MASK {},
	CHAR {},
	VENDOR {},
	TYPE,
	VERSION,
	REVISION,
	DATE,

	ADDRESS {},

	ADDRESS_EXT("address.high") {},
	ADDRESS_S("address.short",0,127) {},
	ADDRESS_L("address.long.low"),
	ADDRESS_H("address.long.high",192,231) {},
	ADDRESS_HH("address.long.100",0,99) {},

	ADDRESS_2("address.second"),
	ADDRESS_3("address.third"),
	ADDRESS_CONSIST("address.consist"),

	ACCELERATION,

	DECELERATION,

	MIN_SPEED("speed.min"),
	MID_SPEED("speed.mid"),
	MAX_SPEED("speed.max"),

	DCC_CONFIG("config.dcc") {},

	RAILCOM {},

	ANALOG {},

	FUNCTION_MAPPING("function.mapping") {},

	MOTOR_FREQUENCY("motor.frequency"),

	MOTOR_IMPULS("motor.impulse"),

	STOP_SECTION("stop.section"),

	VOLUME,

	BRIGHTNESS,

	;

	private final String text;
	private final int minValue;
	private final int maxValue;

	private ParameterType() {
		// This default range of 0 to 255 applies to every constant declared without explicit
		// bounds.
		this(0,255);
	}

	private ParameterType(int minValue, int maxValue) {
		// The key is built from the lower-cased name, so ACCELERATION reads
		// "configuration.parameter.type.acceleration".
		this.text=translateName(name().toLowerCase());
		this.minValue=minValue;
		this.maxValue=maxValue;
	}

	private ParameterType(String text) {
		this(text,0,255);
	}

	private ParameterType(String text, int minValue, int maxValue) {
		this.text=translateName(text);
		this.minValue=minValue;
		this.maxValue=maxValue;
	}

	private static String translateName(String name) {
		return Messages.translate("configuration.parameter.type."+name);
	}

	public boolean isDefault() {
		return this==DEFAULT;
	}

	@Override
	public String toString() {
		// ADDRESS_S gives its translated label followed by " (0,127)".
		return text+" ("+minValue+","+maxValue+")";
	}

}
