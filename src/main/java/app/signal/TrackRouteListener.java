/*
 * Listener for trains on a layout. Beyond the presenter contract it reports timing changes as a
 * value plus a time, the end of a train, and a train's x/y position.
 */
package app.signal;

import app.event.listener.LocomotiveObserver;
import app.layout.model2.EntryFactory;
import app.layout.model2.LayoutPresenter;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Train;

public interface TrackRouteListener extends EntryFactory, LayoutPresenter<Train, LocomotiveProperty, LocomotiveObserver> {
	@Override
	boolean add(Train train);

	void onTimingChanged(Train train, double value, long time);

	void onEnd(Train train);

	void onPosition(Train train, float x, float y);
}
