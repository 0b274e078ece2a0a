/*
 * Four callbacks a ControllerDevice sends about its TrainSection actions: one added, removed or
 * changed with its PropertyKey and value, or all contents changed.
 */
package app.event.listener;

import app.layout.model2.ControllerDevice;
import app.layout.model2.PropertyKey;
import app.layout.model2.TrainSection;

/**
 * Listener of the action registry.
 */
public interface ActionEventHandler extends BaseListener {
  void itemAdded(ControllerDevice source, TrainSection action);

  void itemRemoved(ControllerDevice source, TrainSection action);

  void contentsChanged(ControllerDevice source);

  void itemChanged(ControllerDevice source, TrainSection action, PropertyKey key, Object value);
}
