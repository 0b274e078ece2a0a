/*
 * Train route whose timing drops a block when that block is released and drops a track when a
 * station changes. Two listener sets watch the route's locomotives and accessories. They are
 * resynced from the old and new timing whenever ITEMS changes, and are emptied on refresh before
 * the base class refreshes.
 */
package app.signal;

import app.layout.model2.Locomotive4;
import app.layout.model2.PropertyKey2;
import app.layout.model2.Accessory;
import app.layout.model2.TrainRoute2;
import app.event.listener.BaseEventHandler;
import app.event.listener.StationListenerAdapter;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class TrainRoute extends TrainRouteBase {

   private static final Logger logger33 = Logger.getLogger(TrainRoute.class.getName());

   private final TrainListener blocks = new TrainListener(new BaseEventHandler() {
      @Override
      public void released(Locomotive4 d) {
         TrainRoute.this.onBlockChanged(d);
      }
   });

   private final OperationRunner stations = new OperationRunner(new StationListenerAdapter() {
      @Override
      public void onStationChanged(Accessory s) {
         TrainRoute.this.onStationChanged(s);
      }
   });

   public TrainRoute(String n, String o, boolean event) {
      super(n, o, event);
   }

   void onBlockChanged(Locomotive4 d) {
      TrainRoute2 wanted = getTiming();
      TrainRoute2 actual = wanted.withoutBlock(d);
      // setTiming is called only when the update returns a different instance.
      if (wanted != actual) {
         setTiming(actual);
      }
   }

   void onStationChanged(Accessory s) {
      TrainRoute2 wanted = getTiming();
      TrainRoute2 actual = wanted.withoutTrack(s);
      if (wanted != actual) {
         setTiming(actual);
      }
   }

   @Override
   protected void onValueChanged(PropertyKey2 property, Object old) {
      if (property == PropertyKey2.ITEMS) {
         // The old value is cast to TrainRoute2, so ITEMS values must be of that type; logChanges
         // updates the watched sets as well as logging.
         logChanges((TrainRoute2) old, getTiming());
      }
      super.onValueChanged(property, old);
   }


   @Override
   public void refresh() {
      // Both watched sets are emptied before the base refresh runs.
      blocks.clear();
      stations.clear();
      super.refresh();
   }

   private void logChanges(TrainRoute2 old, TrainRoute2 t) {
      // updateFromSets gets the old and new locomotive sets, and its boolean result decides
      // whether a change is logged; accessories are handled the same way below.
      if (blocks.updateFromSets(old.locomotives(), t.locomotives(), null)) {
         Logger logger = logger33;
         if (logger.isLoggable(Level.FINER)) {
            logger.finer("Blocks changed for train route " + getId());
         }
      }
      if (stations.updateFromSets(old.accessories(), t.accessories(), null)) {
         Logger logger = logger33;
         if (logger.isLoggable(Level.FINER)) {
            logger.finer("Stations changed for train route " + getId());
         }
      }
   }
}
