package app.event.listener;

import app.layout.model2.PropertyKey;
import app.layout.model2.TrainSection;

/**
 * Listener of one action; the item hands itself over when it is bound.
 */
public interface TrainSectionListener extends PropertyListener<TrainSection, PropertyKey> {
  void setOwner(TrainSection source);
}
