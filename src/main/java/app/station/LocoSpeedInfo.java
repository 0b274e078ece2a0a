/*
 * An immutable request for one RouteView in which each unset field falls back to the RouteView's
 * current value. A decoder step of -2 defers to loc.getDecoderStep. A direction that is not moving
 * defers to loc.getDirection. A null flag defers to function 0. The factories decide which fields
 * are set. Only ofFlag takes the speed from its argument, while the others copy loc.getAddress().
 * Most getters read the RouteView each time they are called, so they reflect its state at that
 * moment.
 */
package app.station;

import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;
import app.layout.model2.RouteView;

public final class LocoSpeedInfo {
	private final RouteView loc;
	private final int speed;
	private final int decoderStep;
	private final Direction direction;
	/**
	 * Boxed so that null can mean no flag was given.
	 */
	private final Boolean flag;

	private LocoSpeedInfo(final RouteView loc, final int speed, final int decoderStep, final Direction direction, final Boolean flag) {
		super();
		this.loc = loc;
		this.speed = speed;
		this.decoderStep = decoderStep;
		this.direction = direction;
		this.flag = flag;
	}

	public static LocoSpeedInfo of(final RouteView loc, final int decoderStep) {
		final int speed = loc.getAddress();
		return new LocoSpeedInfo(loc, speed, decoderStep, Direction.NONE, null);
	}
	
	public static LocoSpeedInfo ofDirection(final RouteView loc, final int decoderStep, final Direction direction) {
		final int speed = loc.getAddress();
		return new LocoSpeedInfo(loc, speed, decoderStep, direction, null);
	}

	public static LocoSpeedInfo ofDirectionOnly(final RouteView loc, final Direction direction) {
		final int speed = loc.getAddress();
		// -2 marks the decoder step as not given, so hasDecoderStep returns false and
		// getDecoderStep falls back to the RouteView.
		return new LocoSpeedInfo(loc, speed, -2, direction, null);
	}

	public static LocoSpeedInfo ofFlag(final RouteView loc, final int address, final boolean flag) {
		return new LocoSpeedInfo(loc, address, -2, Direction.NONE, flag);
	}

	public final int getSpeed() {
		return this.speed;
	}

	public final AddressInfo getSpeedTable() {
		return this.loc.getAddressInfo();
	}

	public int getDecoderStep() {
		// For example, of(loc, 7) returns 7, and ofDirectionOnly returns loc.getDecoderStep(). A
		// stored -1 is returned unchanged and also makes isStopped true.
		return this.decoderStep == -2 ? this.loc.getDecoderStep() : this.decoderStep;
	}

	public Direction getDirection() {
		// If the stored direction is not moving, the RouteView's direction at call time is used
		// instead.
		return this.direction.isMoving() ? this.direction : this.loc.getDirection();
	}

	public final FunctionSet getFunctions() {
		return this.loc.getFunctions();
	}

	public final int getAddress() {
		return this.loc.getAddress();
	}

	public final ProtocolType getSpeedStep() {
		return getSpeedTable().protocol();
	}

	public final int getMaxSpeed() {
		return this.loc.getSpeedSteps();
	}

	public final RouteView getLoc() {
		return this.loc;
	}

	public final boolean isReverse() {
		return this.getDirection().isBackward();
	}

	public final boolean hasDirection() {
		return this.direction.isMoving();
	}

	public final boolean isDirectionChanged() {
		// True only when a moving direction was given and it differs from the RouteView's current
		// direction.
		return this.direction.isMoving() && this.direction != this.loc.getDirection();
	}

	public final boolean isStopped() {
		return this.decoderStep == -1;
	}

	public final boolean isForward() {
		return this.getDirection().isForward();
	}

	public final boolean getFlag() {
		// Without an explicit flag, the result is function 0 of the RouteView's function set.
		return this.flag != null ? this.flag.booleanValue() : getFunctions().get(0);
	}

	public final boolean hasDecoderStep() {
		return this.decoderStep != -2;
	}

	@Override
	public String toString() {
		// Prints the raw stored decoder step, so the -2 marker can appear in the output.
		return "LocSpeedInfo " + this.loc.getName() + ", decderStep=" + this.decoderStep + ", direction=" + this.direction;
	}
}
