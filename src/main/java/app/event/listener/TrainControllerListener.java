/*
 * Adds onRouteChanged to the property-change and release callbacks that PropertyListener gives for
 * a TrainController keyed by PropertyType.
 */
package app.event.listener;

import app.layout.model2.PropertyType;
import app.layout.model2.TrainController;

/**
 * Listener of one track route.
 */
public interface TrainControllerListener extends PropertyListener<TrainController, PropertyType> {
  void onRouteChanged(TrainController source);
}
