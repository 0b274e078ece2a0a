package app.event.listener;

import app.layout.model2.Turnout;
import app.layout.model2.VehicleProperty;

/**
 * Listener of one intersection; visit is called when it registers with the intersection.
 */
public interface TurnoutListener extends PropertyListener<Turnout, VehicleProperty> {
  void visit(Turnout source);
}
