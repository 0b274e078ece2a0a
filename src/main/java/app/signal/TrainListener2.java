/*
 * Listener contract for RailDevice trains. It combines PointListener with EventListener keyed by
 * PropertyKey3, and adds two yes/no checks before a route change or route acceptance, plus
 * notifications for route updates, route assignment and route item changes.
 */
package app.signal;

import app.event.listener.LaneListener;
import app.station.Accessory;
import app.layout.model2.Combiner;
import app.layout.model2.EventListener;
import app.layout.model2.Handler;
import app.layout.model2.PointListener;
import app.layout.model2.PropertyKey3;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackSignalSet;

public interface TrainListener2 extends PointListener, EventListener<RailDevice, PropertyKey3, LaneListener> {

	void onRoutesChanged(RailDevice train, CarList desc);

	boolean canChangeRoute(RailDevice train, Combiner<RailDevice, TrackSignalSet> action);

	void setRoute(RailDevice train, TrackSignalSet type);

	boolean canAcceptRoute(RailDevice train, Handler device);

	void onRouteItemChanged(Accessory item, RailDevice train);

}
