/*
 * Maps feedback input device types to integer codes, display labels and an optional GroupMode.
 * fromValue resolves a code through LOOKUP and falls back to DEFAULT when the map has no entry for
 * it. So 15, or any other unused code, comes back as DEFAULT rather than null.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;
import app.model.GroupMode;

public enum FeedbackInputType implements ValueLookup<FeedbackInputType> {
	DEFAULT(0, Messages.translate("feedback.input.device.default"), GroupMode.NO_GROUPS), 
	OC32(14, "OC32", null),
	CALNEVAN_OCCUPANCY(20, Messages.translate("feedback.input.device.occupancy"), null), 		  
	CALNEVAN_INPUT(21, Messages.translate("feedback.input.device.input"), null),
	CALNEVAN_POSITION(22, Messages.translate("feedback.input.device.position"), GroupMode.NO_GROUPS_ALT);

	/**
	 * Enum constants are built before other static fields, so values() is complete when this map
	 * is filled.
	 */
	private static final EnumValueMap<FeedbackInputType> LOOKUP = EnumValueMap.of(values());
	
	private final int value;
	private final String label;
	private final GroupMode kind;

	private FeedbackInputType(final int value, final String label, final GroupMode kind) {	
		this.value = value;
		this.label = label;
		this.kind = kind;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getValue() {
		return value;
	}
	
	public boolean isTyped() {
		// Only DEFAULT and CALNEVAN_POSITION carry a GroupMode and count as typed.
		return kind != null;
	}
	
	public boolean isDefault() {
		return this == DEFAULT;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public FeedbackInputType fromValue(final int value) {
		// The result does not depend on this, so any constant can serve as the receiver.
		return LOOKUP.getOr(value, DEFAULT);
	}
}
