package app.layout.model2;

import app.collect.immutable.Messages;

public enum LaneType implements Labeled {
	/**
	 * NONE is the only lane type not reported as known, but it still carries a speed of 70.
	 */
	NONE(Messages.translate("lane.type.unknown"),70),

	CITY(Messages.translate("lane.type.city"),50),
	COUNTRY(Messages.translate("lane.type.country"),80),
	HIGHWAY(Messages.translate("lane.type.highway"),100),
	EMERGENCY(Messages.translate("lane.type.emergency"),140) {
		@Override
		public boolean canUse(CarType type) {
			return type.isEmergency();
		}
	},
	BUS_STOP(Messages.translate("lane.type.bus.stop"),30) {
		@Override
		public boolean canUse(CarType type) {
			return type.isBus();
		}
	},
	TRUCK(Messages.translate("lane.type.truck"),80) {
		@Override
		public boolean canUse(CarType type) {
			return type.isTruck();
		}
	},
	PARK(Messages.translate("lane.type.park"),30),
	CHARGE(Messages.translate("lane.type.charge"),30),

	;

	private final String label;
	private final int speed;

	private LaneType(String label, int speed) {
		this.label=label;
		this.speed=speed;
	}

	@Override
	public boolean hasLabel() {
		return this!=NONE;
	}

	public int getSpeed() {
		return speed;
	}

	@Override
	public String toString() {
		// Shows label and speed, e.g. CITY gives "<label> (50)".
		return label+" ("+speed+")";
	}

	/**
	 * Only EMERGENCY, BUS_STOP and TRUCK restrict car types; every other lane accepts any car.
	 */
	public boolean canUse(CarType type) {
		return true;
	}

	/**
	 * Whether the lane is entered and left at the same end (a parking or charging place), so its
	 * side is always NEXT.
	 */
	public boolean isSingleSided() {
		return this==PARK || this==CHARGE;
	}

	/**
	 * Checks whether lane is not a charging lane.
	 *
	 * @return {@code true} if lane is not {@link #CHARGE}.
	 */
	public boolean isNotCharging() {
		return this!=CHARGE;
	}

}
