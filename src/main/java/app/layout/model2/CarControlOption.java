package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

/**
 * The options that apply to the handling of control of cars.
 *
 */
public enum CarControlOption implements ValueEnum<CarControlOption> {

	STRICT_FEEDBACKS(0, "car.control.option.strict.feedback");

	/**
	 * The label is translated once, when the enum class is initialized.
	 */
	private CarControlOption(int value, String key) {
		this.value = value;
		this.label = Messages.translate(key);
	}

	/** The numeric value of the option */
	private final int value;

	/** The text label of the option */
	private final String label;

	@Override
	public int getValue() {
		return value;
	}

	/** The recognition lookup map */
	private static final EnumValueMap<CarControlOption> LOOKUP = EnumValueMap.of(values());

	/**
	 * Unrecognized values fall back to STRICT_FEEDBACKS, the only option.
	 */
	@Override
	public CarControlOption fromValue(int position) {
		return LOOKUP.getOr(position, STRICT_FEEDBACKS);
	}

	@Override
	public String toString() {
		return label;
	}

}
