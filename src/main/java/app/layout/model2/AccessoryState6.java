/*
 * Supplies two placeholder object-type states: NO, valued -1 with an empty label, and NONE, valued
 * 0 with a translated label. Both report category UNKNOWN and are never active; only NONE is
 * hidden, and matching goes through ObjectEquality.isSame.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum AccessoryState6 implements ObjectType {

	NO (-1, ""),
	
	NONE (0, Messages.translate("accessory.state.none"));

	
	private final int value;
	private final String label;
	
	private AccessoryState6 (int value, String label) {
		this.value = value;
		this.label = label;
	}

	
	@Override
	public boolean isHidden() {
		return this == NONE;
	}
	
	@Override
	public DeviceType getCategory() {
		return DeviceType.UNKNOWN;
	}
	
	@Override
	public int getValue() {
		return value;
	}
	
	@Override
	public boolean isActive() {
		return false;
	}
	
	@Override
	public String toString () {
		return label;
	}
	
	@Override
	public boolean matches (ObjectType q) {
		return ObjectEquality.isSame(this, q);
	}
	
}
