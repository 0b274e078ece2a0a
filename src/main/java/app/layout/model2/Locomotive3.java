package app.layout.model2;

import loco.protocol.Address;

/**
 * Adds target, range, speed, position and signal handling on top of the RouteView controls.
 */
public interface Locomotive3 extends RouteView {

	void setDisplay(Address display);

	void addAspect(MassSimulation aspect);

	void addSignal(MaintenanceTime signal);

	/**
	 * Returns the max. speed of this locomotive.
	 */
	float getMaxSpeed();

	void setTarget(double target, long maxSpeed, boolean pass);

	void setRange(float min, float max);

	MassSimulation getAspect();
	
	MaintenanceTime getMaintenance();

	void moveTo(double position, long speed);

	void setOwner(Delay2 delay);

	Odometer getPosition();
	
	Fuel getFuel();

	/**
	 * Applies the speed locally (setRange is the request); true when it changed.
	 * @param speed the new speed
	 * @param limit the second value (target distance left or decoder limit)
	 */
	boolean setDesiredSpeed(float speed, float limit);

	boolean isReversed();

	boolean applyPosition(Odometer position);

	void setFuel(Fuel panelRef);

	void setSpeed(float speed);

	/**
	 * Takes the same arguments as setTarget.
	 */
	boolean applyTarget(double position, long maxSpeed, boolean pass);

	SpeedProfile getSpeedProfile();
	
	Delay2 getOwner4();
	
	float getSpeed();
	
	void removeSignal(MassSimulation signal);

	MassSimulation getSignal();

	void setLength(float length);
}
