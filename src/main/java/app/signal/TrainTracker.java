package app.signal;

import app.event.listener.ItemListener;
import app.layout.model2.EventListener;
import app.layout.model2.ItemManager;
import app.layout.model2.PropertyType;
import app.layout.model2.TrackRouteState;
import app.layout.model2.TrainController;

/**
 * Train tracker.
 */
public interface TrainTracker extends ItemManager, EventListener<TrainController, PropertyType, ItemListener> {
    /**
     * Notifies of a route state for a controller.
     *
     * @param item  the controller
     * @param delta the route state
     */
    void onUpdate(TrainController item, TrackRouteState delta);
}
