package app.signal;

import app.collect.immutable.BitEnumSet;
import app.layout.model2.BlockFlag;
import app.layout.model2.DetectionType2;
import app.layout.model2.Direction;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.SpeedProfile;
import app.layout.model2.Train;

/**
 * Helpers for mapping train speed steps to a point scale.
 */
public final class SpeedScale {
	/** Upper bound of the point scale */
	public static final float LENGTH = 140.0F;

	/**
	 * Convert actual speed value to scale points
	 *
	 * @param actual    speed
	 * @param maxSpeed  maximum speed
	 * @return mapped value
	 */
	public static final float toPoints(int actual, int maxSpeed) {
		// Non-positive speeds map to 0. Values at or above maxSpeed clamp to LENGTH, so a maxSpeed
		// of 0 never reaches the division.
		if (actual <= 0) return 0.0F;
		// Linear between the clamps, e.g. actual 7 with maxSpeed 14 gives 7 * 140 / 14 = 70
		// points.
		return actual >= maxSpeed ? LENGTH : actual * LENGTH / (float) maxSpeed;
	}

	/**
	 * Convert scale points to actual value.
	 *
	 * @param points    position
	 * @param maxValue  maximum value
	 * @return actual value
	 */
	public static final int toPixels(float points, int maxValue) {
		// Inverse of toPoints, with the same clamping at 0 and LENGTH.
		if (points <= 0.0F) return 0;
		// Rounded to the nearest step, e.g. 35 points with maxValue 14 gives 3.5, which rounds to
		// 4.
		return points >= LENGTH ? maxValue : Math.round(points * maxValue / LENGTH);
	}

	/**
	 * Returns the maximum value of the speed table of the specified train for the
	 * specified direction, or {@link #LENGTH} if there is none.
	 * 
	 * @param train
	 * @param direction
	 */
	public static float getLength(Train train, Direction direction) {
		SpeedProfile table = findSpeedTable(train, direction);
		// Without a speed table the whole point scale is the length.
		return table != null ? table.getMaxSpeed() : LENGTH;
	}

	/**
	 * Returns the default total length of the specified train.
	 * 
	 * @param train
	 */
	public static float getDefaultLength(Train train) {
		// An assigned vehicle takes precedence over the length table and the speed table.
		RollingStock car = train.getTrain();
		if (car != null) {
			return LocoUtils.getMaxSpeed(car);
		}
		Direction direction = train.getDirection();
		float total = train.getSpeedLimit().forDirection(direction);
		// A non-positive length table entry falls through to the speed table for the same
		// direction.
		return total > 0 ? total : getLength(train, direction);
	}

	/**
	 * Returns the scale value for the specified train at the specified value.
	 * @param train
	 * @param value
	 */
	public static float getLengthAt(Train train, int value) {
		// A speed profile wins; otherwise the value is treated as a speed step on the linear
		// scale.
		SpeedProfile table = train.getSpeedProfile();
		if (table != null) {
			return table.speedAt(value);
		}
		return toPoints(value, train.getSpeedSteps());
	}

	/**
	 * Returns the value for the specified train at the specified length
	 * in its current direction.
	 * @param train
	 * @param length
	 * @return int
	 */
	public static int getNotchForPosition(Train train, float length) {
		return getNotchForPositionAt(train, train.getDirection(), length);
	}

	/**
	 * Returns the value for the specified train at the specified length
	 * in the specified direction.
	 * 
	 * @param train
	 * @param direction
	 * @param length
	 * @return int
	 */
	public static int getNotchForPositionAt(Train train, Direction direction, float length) {
		// Checked before the table lookup, so zero or negative lengths give 0 even when no table
		// exists.
		if (length <= 0) {
			return 0;
		}
		SpeedProfile table = findSpeedTable(train, direction);
		return table != null ? table.nearestIndex(length, 5.0f)
				: toPixels(length, train.getSpeedSteps());
	}

	/**
	 * Returns the speed table for the specified train in the specified direction or the forward table.
	 * @param train
	 * @param direction
	 */
	public static SpeedProfile findSpeedTable(Train train, Direction direction) {
		// Only backward looks for its own table. Every other direction, and a backward train
		// without one, uses the forward table.
		if (direction.isBackward()) {
			SpeedProfile table = train.findLink(direction);
			if (table != null) {
				return table;
			}
		}
		return train.findLink(Direction.FORWARD);
	}

	/**
	 * Returns true if the specified train can be run on the specified locomotive.
	 * 
	 * @param train
	 * @param engine
	 * 
	 * @return boolean
	 */
	public static boolean isAllowedOn(Train train, Locomotive4 engine) {
		BitEnumSet<BlockFlag> settings = engine.getItems();
		// An engine without ELECTRIFIED rejects electric trains. Non-electric trains pass either
		// way.
		if (!settings.containsBit(BlockFlag.ELECTRIFIED)) {
			if (train.getBody().isElectric()) {
				return false;
			}
		}
		// A RACK engine requires the train to have the rack feature. Any failed check returns
		// false immediately.
		if (settings.containsBit(BlockFlag.RACK)) {
			if (!train.hasFlag(DetectionType2.RACK)) {
				return false;
			}
		}
		if (!engine.getGauge().accepts(train.getGraph())) {
			return false;
		}
		return true;
	}

	/**
	 * Updates the motion of the train from its target speed step.
	 */
	public static void updateMotion(Train train) {
		// A target of zero or less resets the train whatever its current speed. Otherwise a moving
		// train is updated and a stopped one is started.
		// The target step is the notch of the desired speed (the step TrackLocation ramps to); the
		// current speed is the one at the decoder step (getMaxSpeed), not the desired speed.
		if (getNotchForPosition(train, train.getSpeed()) <= 0) {
			train.halt();
		} else if (train.getMaxSpeed() > 0.0F) {
			train.updateSpeed();
		} else {
			train.startMoving();
		}
	}
}
