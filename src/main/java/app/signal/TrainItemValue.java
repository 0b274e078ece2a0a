/*
 * Immutable vehicle description built from a length and two flags, with every other property
 * returning a constant. The length is reported by getSpeed. The detected flag selects ZERO_ONLY
 * feedback offsets instead of EMPTY, and the control flag selects BOTH vehicle sides instead of
 * NONE. reversed returns the same instance, and getLocation is always FORWARD.
 */
package app.signal;

import app.layout.model2.ActionSet;
import loco.protocol.AddressInfo;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackOffsets;
import loco.protocol.GenericAddress;
import app.layout.model2.SpeedLimit;
import app.layout.model2.VehicleSide;

public final class TrainItemValue implements Vehicle {
	
	private final float length;
	private final boolean detected;
	private final boolean control;
	
	private TrainItemValue(float length, boolean detected, boolean control) {
		this.length = length;
		this.detected = detected;
		this.control = control;
	}

	/**
	 * Arguments map by position: distance becomes the length, aligned the detected flag, and
	 * accumulated the control flag.
	 */
	public static TrainItemValue create(float distance, boolean aligned, boolean accumulated) {
		return new TrainItemValue(distance, aligned, accumulated);
	}
	
	@Override
	public FeedbackOffsets getSettings() {
		return detected ? FeedbackOffsets.ZERO_ONLY : FeedbackOffsets.EMPTY;
	}
	
	@Override
	public VehicleType getStatus() {
		return VehicleType.NONE;
	}
	
	@Override
	public VehicleSide getRoute() {
		return control ? VehicleSide.BOTH : VehicleSide.NONE;
	}
	
	public boolean isControl() {
		return control;
	}
	
	@Override
	public Direction getLocation() {
		return Direction.FORWARD;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TrainItemValue other = (TrainItemValue) obj;
		return length == other.length
				&& detected == other.detected
				&& control == other.control;
	}

	public boolean isDetected() {
		return detected;
	}

	@Override
	public AddressInfo getDirection() {
		return GenericAddress.GENERIC;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each flag contributes 31 or 0. For example, length 0 with both flags false hashes to 31
		// * 31 * 31 = 29791.
		result = prime * result + Float.floatToIntBits(length);
		result = prime * result + (detected ? 31 : 0);
		return prime * result + (control ? 31 : 0);
	}
	
	@Override
	public float getSpeed() {
		return length;
	}
	
	@Override
	public boolean isMoving() {
		return true;
	}
	
	@Override
	public ActionSet getDetails() {
		return ActionSet.EMPTY_INCLUSIVE;
	}
	
	@Override
	public SpeedLimit getLimits() {
		return SpeedLimit.UNLIMITED;
	}
	
	@Override
	public Vehicle reversed() {
		return this;
	}
	
	@Override
	public String toString() {
		return new StringBuilder("Train item length=")
				.append(length)
				.append(", detected=")
				.append(detected)
				.append(", control=")
				.append(control)
				.toString();
	}
}
