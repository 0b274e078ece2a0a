/*
 * Option enum with a single constant, whose label is translated from its message key in the
 * constructor.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum TrainOption implements ValueEnum<TrainOption> {
	PLATFORM_ALIGN(0, "train.type.option.platform.align");
	
	/**
	 * Built after the constant exists, since enum constants initialize before other static fields.
	 */
	private static final EnumValueMap<TrainOption> LOOKUP = EnumValueMap.of(values());
	private final int value;
	private final String label;
	
	private TrainOption(final int value, final String label) {
		this.value = value;
		
		this.label = Messages.translate(label);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getValue() {
		return value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public TrainOption fromValue(final int value) {
		// With one constant, every code, known or not, resolves to PLATFORM_ALIGN.
		return LOOKUP.getOr(value, PLATFORM_ALIGN);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return label;
	}
}
