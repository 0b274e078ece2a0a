/*
 * Vehicle kinds, each with a numeric code and a translated display name that toString returns.
 */
package app.signal;

import app.collect.immutable.Messages;

public enum VehicleType {

	NONE(0, Messages.translate("unknown")),
	LOCOMOTIVE(1, Messages.translate("locomotive")),
	WAGON(2, Messages.translate("wagon"));

	private final int x;
	private final String y;

	private VehicleType(int x, String y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Unknown codes map to NONE, so fromValue(0) and fromValue(7) both give NONE, while
	 * fromValue(2) gives WAGON.
	 */
	public static VehicleType fromValue(int x) {
		if (x == LOCOMOTIVE.x)
			return LOCOMOTIVE;
		if (x == WAGON.x)
			return WAGON;
		return NONE;
	}

	public int getX() {
		return x;
	}

	@Override
	public String toString() {
		return y;
	}

}
