/*
 * Describes a controller that ties a TrackRoute to its state, an activation and a release feedback
 * signal, and a rhythm value; property storage and listeners come from PropertyStore, and
 * RouteOption items come from ItemSource.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.collect.immutable.ClearableHolder;
import app.event.listener.TrainControllerListener;
import app.signal.ItemSource;
import app.signal.TrainTracker;

public interface TrainController extends PropertyStore<TrainController,PropertyType,TrainControllerListener>, ItemSource<RouteOption> {
	/**
	 * As an interface field it is implicitly public static final, so one empty RouteOption set is
	 * shared by all implementations.
	 */
	BitEnumSet<RouteOption> classRef=BitEnumSet.noneOf(RouteOption.class);

	/**
	 * Adds listener for train changes.
	 *
	 * @param listener listener to add.
	 */
	void attach(TrainTracker listener);

	Signal3 getActivateFeedback();

	void setRoute(TrackRoute route);

	boolean updateStatus(TrackRouteState value);

	/**
	 * This narrows the inherited return type to a ClearableHolder of controllers.
	 */
	@Override
	ClearableHolder<TrainController> getElements();

	TrackRouteState getStatus();

	void setRouteState(TrackRouteState value);

	TrackRoute getRoute();

	int getRhythm();

	Signal3 getReleaseFeedback();

	void setActivateFeedback(Signal3 activateFeedback);

	void setReleaseFeedback(Signal3 releaseFeedback);

	void setRhythm(int progressRate);
}
