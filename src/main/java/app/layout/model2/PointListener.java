/*
 * Joins a route slot of rail devices and lane listeners with a name lookup of rail devices, adding
 * four operations on a single rail device.
 */
package app.layout.model2;

import app.event.listener.LaneListener;
import app.signal.CarList;

/**
 * Listener and name lookup for rail devices.
 */
public interface PointListener
    extends RouteSlot<RailDevice, LaneListener>, NameLookup<RailDevice> {

  void notifyEvent(RailDevice p, SignalAspect position, TrackSide orientation);

  void applyRouteInfo(RailDevice p, CarList value);

  RailDevice createPoint(String name, String routeInfo);

  void setState(RailDevice p, TrackSignalSet turnoutState);

}
