/*
 * Empty bodies for the TrainControllerListener callbacks of one TrainController: property change,
 * release and onRouteChanged. Subclasses override just the events they need.
 */
package app.event.listener;

import app.layout.model2.PropertyType;
import app.layout.model2.TrainController;

/**
 * No-op TrainControllerListener; subclasses override only the callbacks they need.
 */
public abstract class TrainControllerAdapter implements TrainControllerListener {
  @Override
  public void propertyChanged(TrainController source, PropertyType key, Object oldValue) {
  }

  @Override
  public void released(TrainController source) {
  }

  @Override
  public void onRouteChanged(TrainController source) {
  }
}
