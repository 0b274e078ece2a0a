/*
 * Five callbacks a SwitchFactory sends about its Turnout intersections: one added, removed,
 * redefined with its VehicleProperty and value, or its state changed, or the whole set changed.
 */
package app.event.listener;

import app.layout.model2.SwitchFactory;
import app.layout.model2.Turnout;
import app.layout.model2.VehicleProperty;

/**
 * Listener of the intersection registry.
 */
public interface EventKind extends BaseListener {
  void dispatchAdded(SwitchFactory source, Turnout intersection);

  void dispatchChanged(SwitchFactory source);

  void dispatchDefinitionChanged(SwitchFactory source, Turnout intersection, VehicleProperty key, Object value);

  void dispatchRemoved(SwitchFactory source, Turnout intersection);

  void dispatchStateChanged(SwitchFactory source, Turnout intersection);
}
