package app.layout.model2;

import app.event.listener.TimeListener;


/**
 * Route settings: repeat flag, repeat count and time configuration.
 */
public interface RouteSettings extends SettingsBase<TimeListener> {

	boolean isRepeat();

	int getCount();

	TimeConfig getTimeConfig();

	LayoutClock getRange();

	boolean supportsCount(int value);

	boolean setEnabled(boolean on);

	boolean applyTimeConfig(TimeConfig timeConfig);

	void setRepeat(boolean repeat);

	void setRepeatCount(int value);

	void setTimeConfig(TimeConfig config);

}
