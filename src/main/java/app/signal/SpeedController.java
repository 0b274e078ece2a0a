/*
 * Sets a speed and schedules named tasks after a delay.
 */
package app.signal;

public interface SpeedController {

	void setSpeed(double value);
	
	TrackMarker scheduleTask(String name, float delay, Runnable runnable);

}
