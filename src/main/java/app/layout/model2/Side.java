/*
 * Sides with integer codes and labels translated from keys built from the lowercase constant name,
 * such as vehicle.side.left.
 */
package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum Side implements ValueLookup<Side> {
	NONE(0),
	LEFT(-1),
	RIGHT(1),
	BOTH(2);
	
	private final int value;
	private final String label;
	
	private Side(final int value) {
		this.value = value;
		
		label = Messages.translate("vehicle.side." + name().toLowerCase());
	}

	public static Side fromValue19(int value) {
		// Any negative number maps to LEFT, only 1 and 2 map to RIGHT and BOTH, and everything
		// else, such as 0 or 5, maps to NONE.
		return value < 0 ? Side.LEFT : value == +1 ? Side.RIGHT : value == 2 ? Side.BOTH : Side.NONE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getValue() {
		return value;
	}
	
	public boolean isSided() {
		return this != NONE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return label;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Side fromValue(final int value) {
		return fromValue19(value);
	}
}
