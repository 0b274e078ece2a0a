/*
 * Enumerates block states, each with a numeric code and a label translated from its message key
 * when the enum class initializes.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Messages;

public enum BlockState implements ValueEnum<BlockState> {

	CRITICAL(0, "block.critical"),

	COUPLED(1, "block.turnout.coupled");

	private static final EnumValueMap<BlockState> VALUES = EnumValueMap.of(values());

	private final int code;
	private final String label;

	BlockState(int value, String key) {
		this.code = value;
		this.label = Messages.translate(key);
	}

	public static ImmutableSet<BlockState> getStates() {
		return VALUES.getValues();
	}

	@Override
	public int getValue() {
		return code;
	}

	@Override
	public BlockState fromValue(int value) {
		// Unknown codes fall back to the receiver, so the constant this is called on acts as the
		// default.
		return VALUES.getOr(value, this);
	}

	@Override
	public String toString() {
		return label;
	}

}
