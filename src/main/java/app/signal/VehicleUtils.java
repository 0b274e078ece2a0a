package app.signal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.SpeedUnit;
import app.layout.model2.Combiner;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackOffset;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.NamedPinTable;
import app.layout.model2.RailDevice;
import app.layout.model2.Signal3;
import app.layout.model2.SpeedProfile;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackSignalSet;
import app.layout.model2.TurnDirection;
import app.layout.model2.VehicleControl;
import app.model.Scale;
import app.station.Accessory;

/**
 * Static helpers acting on TrackPiece2 vehicles.
 */
public class VehicleUtils
{
	/**
	 * Applies the lane owner.
	 *
	 * @param owner             The owner
	 */

	public static void applyOwnerEffect(TrackPiece2 owner)
	{
		final RailDevice vehicle = owner.getReservation().getControl();

		// With no device at the owner's location, there is nothing to update.
		if (vehicle != null) 
		{
			// Goes through applyModifier, so a device with a controller hands the change to it
			// instead of applying it.
			vehicle.applyModifier(new Combiner<RailDevice, TrackSignalSet>() 
			{
				@Override
				public TrackSignalSet apply(RailDevice lane, TrackSignalSet state) {
					return state.without(owner);
				}
			});
		}
	}

	/**
	 * Finishes the routes of the vehicles whose route is active (FINISHING counts as active).
	 *
	 * @param owners            The owners to change
	 */

	public static void startReadyVehicles(ImmutableList<TrackPiece2> owners) 
	{
		for (TrackPiece2 owner: owners) 
		{
			if (owner.getRouteState().isActive()) {
				owner.onRemoved();
			}
		}
	}

	/**
	 * Computes the percent that represents the specified value.
	 * 
	 * @param value
	 * @param maxSteps
	 * 
	 * @return The result 
	 */

	public static final float percentOf(int value, int maxSteps) 
	{
		// The result is clamped to 0..100. Example: 14 of 28 steps gives 50.0, and 30 of 28 gives
		// 100. With maxSteps of zero or less, any positive value returns 100 and nothing is
		// divided.
		if (value <= 0) {
			return 0;
		}
		else if (value >= maxSteps) {
			return 100;
		}
		return (value * 100f) / maxSteps;
	}

	/**
	 * Converts a percent to its correspondent step value.
	 * 
	 * @param velocity
	 * @param maxSteps
	 * 
	 * @return The step value
	 */

	public static final int valueOfPercent(float velocity, int maxSteps)
	{
		// Inverse of percentOf, rounded to the nearest step. Example: 50% of 28 gives 14, and 10%
		// of 28 gives 2.8, which rounds to 3.
		if (velocity <= 0) {
			return 0;
		}
		else if (velocity >= 100) {
			return maxSteps;
		}
		return Math.round((velocity * maxSteps) / 100);
	}

	/*
	 * Returns the max speed or a default value
	 */

	public static float getMaxSpeedOrDefault(TrackPiece2 owner)
	{
		final SpeedProfile table = owner.getSpeedProfile();

		// Without a speed profile, the maximum is taken as 100.
		return ((table != null) ? table.getMaxSpeed() : 100.0f);
	}

	/*
	 * Returns the current speed
	 */

	public static float getCurrentSpeed(TrackPiece2 owner)
	{
		final float value = owner.getSpeedLimit().forDirection(owner.getDirection());

		// A zero or negative speed for the current direction falls back to the maximum.
		return ((value > 0.0f) ? value : getMaxSpeedOrDefault(owner));
	}

	/**
	 * Computes the speed for a signal, adding the
	 * occupation effect when present.
	 *
	 * @param signal            The signal state
	 * 
	 * @return The final speed
	 */

	public static float getSignalOffset(TrackPiece2 owner, Signal3 signal)
	{
		final FeedbackOffsets offsets = owner.getFeedbackOffsets();

		// Either no offsets, or none resolved for the signal status, yields speed 0.
		if (offsets.isEmpty()) {
			return 0.0f;
		}

		final FeedbackOffset mapping = offsets.resolve(signal.getStatus());

		if (mapping == null) {
			return 0.0f;
		}

		float sched = 0.0f;
		float effective = 0.0f;
		float occup = 0.0f;

		final Direction dir = owner.getDirection();

		sched = mapping.select(dir);

		// Occupation adds the max speed, converted from km/h to cm/s, divided by the scale ratio
		// and times the factor. Example: 87 km/h is about 2416.7 cm/s; at ratio 87 and factor 0.5
		// that adds about 13.9.
		if ((occup = owner.getOwner4().getFor(dir)) > 0.0f) 
		{
			final Scale scale = owner.getDisplayInfo();
			final float speed = SpeedUnit.KM_H.convertFloatTo(SpeedUnit.CM_S, owner.getMaxSpeed());

			effective = sched + (speed / scale.getRatio()) * occup;
		}
		else {
			effective = sched;
		}
		return effective;
	}

	/**
	 * Returns the speed for a level.
	 * 
	 * @param level The input level
	 * 
	 * @return The corresponding speed
	 */

	public static float getSpeedForLevel(TrackPiece2 owner, int level) 
	{
		final SpeedProfile table = owner.getSpeedProfile();

		if (table != null) {
			return table.speedAt(level);
		}
		// Without a profile, the level is mapped to a percent of the max steps.
		return percentOf(level, owner.getSpeedSteps());
	}

	/**
	 * Returns the step for a speed.
	 * 
	 * @param velocity The input velocity
	 * 
	 * @return The step index
	 */

	public static int percentForSpeed(TrackPiece2 owner, float velocity) 
	{
		if (velocity <= 0) {
			return 0;
		}

		final SpeedProfile table = owner.getSpeedProfile();

		if (table != null) {
			return table.nearestIndex(velocity, 5.0f);
		}
		// Without a profile, the velocity is read as a percent of the max steps.
		return valueOfPercent(velocity, owner.getSpeedSteps());
	}

	/**
	 * Indicates if this vehicle has no accessory or
	 * its accessory options are not locked.
	 * 
	 * @param owner The owner 
	 * @return  {@code true} if the area is unattended
	 */

	public static boolean isUnattended(TrackPiece2 owner)
	{
		final Accessory accessory = owner.getInterface();

		return ((accessory == null) || !accessory.isLocked());
	}

	/**
	 * Returns the state of the flashing light.
	 * 
	 * @param owner The owner 
	 * @return The state of the flashing light
	 */

	public static boolean isFlashingBlueOn(TrackPiece2 owner)
	{
		if (!owner.getLightState().isOn()) {
			return false;
		}

		final int index = owner.getPinTable().indexOfKey("light.flashing.blue");

		// A missing pin name counts as off. The pin is checked only while the lights are on.
		return ((index < 0) ? false : owner.getFunctions().get(index));
	}

	/**
	 * Controls the turn light position considering the direction
	 * and lights availability.
	 * 
	 * @param owner     The owner of the lights
	 * @param direction The direction
	 */

	public static void setTurnSignal(TrackPiece2 owner, TurnDirection direction)
	{
		final NamedPinTable table = owner.getPinTable();
		final int left = table.indexOfKey("light.turn.left");
		final int right = table.indexOfKey("light.turn.right");

		// Both turn pins must exist; otherwise no function is changed.
		if ((left >= 0) && (right >= 0))
		{
			switch (direction) 
			{
			case NONE: {
				owner.setFunction2(left, false);
				owner.setFunction2(right, false);
				break;
			}
			case LEFT: {
				// The opposite side is switched off before the requested side goes on.
				owner.setFunction2(right, false);
				owner.setFunction2(left, true);
				break;
			}
			case RIGHT: {
				owner.setFunction2(left, false);
				owner.setFunction2(right, true);
				break;
			}
			default: {
				// Any other direction turns both sides on.
				owner.setFunction2(left, true);
				owner.setFunction2(right, true);
				break;
			}
			}
		}
	}

	/*
	 * Controls the brake light state
	 */

	public static void setBrakeLight(TrackPiece2 owner, boolean status)
	{
		final int index = owner.getPinTable().indexOfKey("light.brake");

		if (index >= 0) {
			owner.setFunction2(index, status);
		}
	}

	/**
	 * Sets the automatic control when the vehicle is not under automatic
	 * control yet and its speed is zero.
	 * 
	 * @param owner The vehicle which is the target
	 */

	public static void applyAutomaticMode(TrackPiece2 owner)
	{
		// Only a vehicle that is not automatic and is at exactly zero speed goes automatic.
		if (!owner.getControlType().isAutomatic() && (owner.getSpeed() == 0.0f)) {
			owner.setControl(VehicleControl.AUTOMATIC);
		}
	}

	/**
	 * Starts the active vehicles whose route is not active yet
	 * under the requested control mode.
	 * 
	 * @param owners The device collection on which the change is applied
	 * @param mode  The mode to send
	 */

	public static void broadcastMode(ImmutableList<TrackPiece2> owners, VehicleControl mode)
	{
		for (TrackPiece2 owner: owners) 
		{
			// Inactive vehicles and vehicles with an active route are skipped.
			if (!owner.isActive() || owner.getRouteState().isActive()) {
				continue;
			}
			owner.setControlType(mode);
		}
	}

	/**
	 * Stops the movement of a vehicle.
	 * <p>
	 * A vehicle under automatic control is switched to the semi control, then
	 * the speed is set to zero and the owner effect is applied.
	 *
	 * @param owner             The owner to stop
	 */

	public static void stopVehicle(TrackPiece2 owner)
	{
		// The control change comes before the speed is zeroed. The owner effect is applied last.
		if (owner.getControlType().isAutomatic()) {
			owner.setControl(VehicleControl.SEMI);
		}
		owner.setSpeed(0.0f);

		applyOwnerEffect(owner);
	}

	/**
	 * Stops the routes of the vehicles whose route is active (FINISHING counts as active).
	 *
	 * @param owners            The owners to change
	 */

	public static void settleVehicles(ImmutableList<TrackPiece2> owners) 
	{
		for (TrackPiece2 owner: owners) 
		{
			if (owner.getRouteState().isActive()) {
				owner.releaseAll();
			}
		}
	}
}
