/*
 * RouteSlot of Accessory objects with ManagerListener listeners. It can also create an Accessory
 * from an identifier, a name, a CommandStation and a flag, and test whether any accessory matches
 * a predicate.
 */
package app.layout.model2;

import com.app.layout.listener.ManagerListener;
import app.station.Accessory;
import app.station.CommandStation;

import java.util.function.Predicate;

public interface TrackRouteContainer extends RouteSlot<Accessory, ManagerListener> {

    Accessory createAccessory(String uuid, String name, CommandStation station, boolean back);

    boolean anyMatch(Predicate<Accessory> predicate);
}
