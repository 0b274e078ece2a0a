package app.event.listener;

import app.pathing.RouteInfo;
import app.pathing.RouteState;

/**
 * Receives the route of an item when a route task starts, and its state when it is done.
 */
public interface ObjectSet<V> {
  void onInit(V source, RouteInfo route);

  void onDone(V source, RouteState state);
}
