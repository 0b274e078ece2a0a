/*
 * Callbacks a DriverFactory registry sends about its TrainType entries: one added or removed, a
 * definition change with the key and new value, or a change to the whole list.
 */
package app.event.listener;

import app.layout.model2.DriverFactory;
import app.layout.model2.TrainProperty;
import app.layout.model2.TrainType;

/**
 * Listener of the train type registry.
 */
public interface TrainTypeListener extends BaseListener {
  void definitionChanged(DriverFactory source, TrainType trainType, TrainProperty key, Object value);

  void trainTypeAdded(DriverFactory source, TrainType trainType);

  void trainTypeRemoved(DriverFactory source, TrainType trainType);

  void trainTypesChanged(DriverFactory source);
}
