/*
 * Adds route store callbacks to TileListener: start and error also pass a RouteLink, close passes
 * only the store, and onEvent passes a property and an untyped value.
 */
package app.event.listener;

import app.layout.model2.ItemProperty;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteStore;

public interface RouteEventListener extends TileListener {
  void onEvent(RouteStore store, RouteLink abstractRouteStore, ItemProperty accessoryRouteInterface, Object o);

  void onStart(RouteStore store, RouteLink abstractRouteStore);

  void onClose(RouteStore store);

  void onError(RouteStore store, RouteLink abstractRouteStore);
}
