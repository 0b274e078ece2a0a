package app.layout.model2;

import app.event.listener.TrainRouteListener;


/**
 * A RouteSlot over Locomotive with TrainRouteListener that also returns a Locomotive for two given
 * names and a left flag.
 */
public interface Creator extends RouteSlot<Locomotive, TrainRouteListener> {

    Locomotive create(String itemName, String fullName, boolean left);
}
