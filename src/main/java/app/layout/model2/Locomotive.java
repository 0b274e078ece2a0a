/*
 * Locomotive contract: a property store with listeners, an item source over OptionType and a
 * marker. It exposes speed, minimum and maximum speed, route, timing, status and item handlers.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.event.listener.LocomotiveListener;
import app.signal.ItemContract;
import app.signal.ItemSource;

public interface Locomotive extends PropertyStore<Locomotive, PropertyKey2, LocomotiveListener>, ItemSource<OptionType>, Marker {
   /**
    * Shared empty OptionType set; as an interface field it is implicitly static and final.
    */
   BitEnumSet<OptionType> stateType = BitEnumSet.noneOf(OptionType.class);

   void setRoute(RouteDirectionChange route);

   void setTiming(TrainRoute2 timing);

   int getMinSpeed();

   int getMaxSpeed();

   RouteDirectionChange getRoute();

   RouteType getStatus();

   void addHandler(ItemContract handler);

   void setMinSpeed(int speed);

   void setMaxSpeed(int speed);

   TrainRoute2 getTiming();

   int getSpeed();

   void setSpeed(int speed);

   void setStatus(RouteType status);
}
