package app.event.listener;

import app.layout.model2.Turnout;
import app.layout.model2.VehicleProperty;

/**
 * No-op TurnoutListener; subclasses override only the callbacks they need.
 */
public abstract class TurnoutAdapter implements TurnoutListener {
  @Override
  public void propertyChanged(Turnout source, VehicleProperty key, Object oldValue) {
  }

  @Override
  public void released(Turnout source) {
  }

  @Override
  public void visit(Turnout source) {
  }
}
