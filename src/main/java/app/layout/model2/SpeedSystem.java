/*
 * Speed measurement systems, each with a numeric code and a display label; only NONE's label is
 * translated, the others are fixed names, and getLabel and toString return the same text.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum SpeedSystem implements ValueLookup<SpeedSystem> {

	NONE(0, Messages.translate("unknown")),

	RAILSPEED(1, "\u03bcCon-RAILspeed"),

	TRAINSPEED(2, "LoDi-TrainSpeed"),

	SPEED_CAT(3, "KPF Zeller Speed-Cat"),

	SPEEDBOX(4, "RZTec Speedbox");

	private static final EnumValueMap<SpeedSystem> VALUES = EnumValueMap.of(values());

	private final int code;

	private final String label;

	SpeedSystem(int value, String text) {
		this.code = value;
		this.label = text;
	}

	@Override
	public int getValue() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public SpeedSystem fromValue(int value) {
		// An unknown code returns the constant this is called on, not NONE.
		return VALUES.getOr(value, this);
	}

	@Override
	public String toString() {
		return label;
	}

}
