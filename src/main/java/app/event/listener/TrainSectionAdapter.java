/*
 * Empty bodies for the TrainSectionListener callbacks of one TrainSection: property change,
 * release and setOwner. Subclasses override the ones they need.
 */
package app.event.listener;

import app.layout.model2.PropertyKey;
import app.layout.model2.TrainSection;

/**
 * No-op TrainSectionListener; subclasses override only the callbacks they need.
 */
public abstract class TrainSectionAdapter implements TrainSectionListener {
  @Override
  public void propertyChanged(TrainSection source, PropertyKey key, Object oldValue) {
  }

  @Override
  public void released(TrainSection source) {
  }

  @Override
  public void setOwner(TrainSection source) {
  }
}
