/*
 * Car options with a numeric code and a translated label; fromValue returns the receiver when the
 * code is unknown.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum CarOption implements ValueEnum<CarOption> {

	AUTO_LIGHT(0, "light.auto");

	private static final EnumValueMap<CarOption> VALUES = EnumValueMap.of(values());

	private final int code;

	private final String label;

	CarOption(int value, String key) {
		this.code = value;
		// The key gets the car.option. prefix, so AUTO_LIGHT looks up car.option.light.auto.
		this.label = Messages.translate("car.option." + key);
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public CarOption fromValue(int value) {
		return VALUES.getOr(value, this);
	}

	@Override
	public String toString() {
		return label;
	}
}
