/*
 * An immutable value holding a vehicle's id, speed, direction, function set and active flag
 * exactly as passed in, with no checks.
 */
package app.station;

import app.layout.model2.Direction;
import app.layout.model2.FunctionSet;

public final class VehicleInfo {
	private final int id;
	private final int speed;
	private final Direction direction;
	private final FunctionSet functions;
	private final boolean active;

	public VehicleInfo(int id, int speed, Direction direction, FunctionSet functions, boolean active) {
		super();
		this.id = id;
		this.speed = speed;
		this.direction = direction;
		this.functions = functions;
		this.active = active;
	}

	public final int getId() {
		return this.id;
	}

	public final Direction getDirection() {
		return this.direction;
	}

	public final FunctionSet getFunctions() {
		return this.functions;
	}

	public final int getSpeed() {
		return this.speed;
	}

	public final boolean isActive() {
		return this.active;
	}

	@Override
	public String toString() {
		// The id is printed under the label "IB", and the active flag is left out.
		return "VehicleInfo IB: " + this.id + ", speed=" + this.speed + ", direction=" + this.direction + ", "
			+ this.functions;
	}
}
