/*
 * Combines Creator with an event listener over locomotives keyed by PropertyKey2 that notifies
 * TrainRouteListener instances.
 */
package app.signal;

import app.event.listener.TrainRouteListener;
import app.layout.model2.Creator;
import app.layout.model2.EventListener;
import app.layout.model2.Locomotive;
import app.layout.model2.PropertyKey2;

public interface ItemContract extends Creator, EventListener<Locomotive, PropertyKey2, TrainRouteListener> {
}
