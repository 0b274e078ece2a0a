/*
 * Joins DriverFactory with an EventListener over TrainType items, TrainProperty keys and
 * TrainTypeListener listeners, adding no members.
 */
package app.signal;

import app.layout.model2.DriverFactory;
import app.layout.model2.EventListener;
import app.layout.model2.TrainProperty;
import app.layout.model2.TrainType;
import app.event.listener.TrainTypeListener;

public interface LayoutListener extends DriverFactory, EventListener<TrainType, TrainProperty, TrainTypeListener> {
}
