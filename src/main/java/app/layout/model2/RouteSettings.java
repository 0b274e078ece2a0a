/*
 * Each clock setting has a getter, an update or apply method that returns a boolean, and a void
 * setter; the clock itself comes from getClock, and listeners are TimeListener instances.
 */
package app.layout.model2;

import app.event.listener.TimeListener;


/**
 * Clock settings: pause flag, time and time configuration.
 */
public interface RouteSettings extends SettingsBase<TimeListener> {

	boolean isPaused();

	int getTime();

	TimeConfig getTimeConfig();

	LayoutClock getClock();

	boolean updateTime(int seconds);

	boolean applyPaused(boolean paused);

	boolean applyTimeConfig(TimeConfig timeConfig);

	void setPaused(boolean paused);

	void setTime(int seconds);

	void setTimeConfig(TimeConfig config);

}
