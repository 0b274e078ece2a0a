/*
 * Lets callers read and replace a device's feedback state as a FeedbackSet.
 */
package app.station;

import driver.v4.FeedbackSet;

public interface Stateful {
	FeedbackSet getState();

	void setState(FeedbackSet value);
}
