package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

/**
 * The options that apply to the handling of control of trains.
 *
 */
public enum TrainControlOption implements ValueEnum<TrainControlOption> {

	DETECT_GHOST(0, "train.control.option.detect.ghost"),

	ZOMBIE_IN_RESERVED(1, "train.control.option.zombie.reserved"),

	NON_ARRIVAL(2, "train.control.option.detect.non.arrival");

	private TrainControlOption(int value, String key) {
		this.value = value;
		// The label is translated once, when the enum class is initialized.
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
	private static final EnumValueMap<TrainControlOption> LOOKUP = EnumValueMap.of(values());

	@Override
	public TrainControlOption fromValue(int position) {
		// Unrecognized values fall back to DETECT_GHOST, the first option.
		return LOOKUP.getOr(position, DETECT_GHOST);
	}

	@Override
	public String toString() {
		return label;
	}
}
