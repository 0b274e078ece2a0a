package app.diagram.view;

import app.draw.Deferrer;
import app.layout.model2.CancelCallback;
import app.layout.model2.LayoutClock;

/**
 * A Deferrer that also schedules timed work and tick listeners. Items hold it only between
 * attachTo and close.
 */
public interface ItemLayer extends Deferrer {

	/**
	 * Schedules the specified runnable.
	 *
	 * @param run      the runnable
	 * @param interval the interval
	 */
	CancelCallback schedule(Runnable run, int interval);

	LayoutClock getClock();

	void remove(Drawable that);

	/**
	 * Add listener for "tick" timer.
	 *
	 * @param listener the listener
	 */
	void addListener(TickListener listener);

	/**
	 * Remove specified listener.
	 *
	 * @param listener the listener
	 */
	void removeListener(TickListener listener);

	void refresh();

	void close();
}
