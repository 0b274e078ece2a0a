/*
 * Gives each RouteEventListener callback an empty body and inherits the range callback through
 * TileListenerAdapter, so the class is concrete and ignores all route store events.
 */
package app.event.listener;

import app.layout.model2.ItemProperty;
import app.layout.model2.RouteLink;
import app.layout.model2.RouteStore;

public class EmptyNotifyListener extends TileListenerAdapter implements RouteEventListener {
   @Override
   public void onEvent(RouteStore store, RouteLink abstractRouteStore, ItemProperty accessoryRouteInterface, Object o) {

   }

   @Override
   public void onStart(RouteStore store, RouteLink abstractRouteStore) {

   }

   @Override
   public void onClose(RouteStore store) {

   }

   @Override
   public void onError(RouteStore store, RouteLink abstractRouteStore) {

   }
}
