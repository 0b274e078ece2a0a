/*
 * Callback interface for locomotive views, told of changes to desired speed, target position and
 * odometer.
 */
package app.layout.model2;

public interface LocomotiveListener<V extends Locomotive3> extends Viewable<V> {

	void setDesiredSpeed(V locomotive, float speed);

	void updatePosition(V locomotive, double position, long maxSpeed, boolean pass);

	void updateOdometer(V locomotive, Odometer odometer);
	
}
