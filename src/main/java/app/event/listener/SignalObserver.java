/*
 * Empty bodies for the Listener callbacks of a Signal3 feedback: property change, release,
 * feedback value and selection, measured current, detected vehicle and wiring. Every callback in
 * this class does nothing, so a subclass overrides what it needs.
 */
package app.event.listener;

import app.layout.model2.CurrentValue;
import app.layout.model2.FeedbackProperty;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.layout.model2.VehicleState;

/**
 * No-op Listener; subclasses override only the callbacks they need.
 */
public abstract class SignalObserver implements Listener {
  @Override
  public void propertyChanged(Signal3 source, FeedbackProperty key, Object oldValue) {
  }

  @Override
  public void released(Signal3 source) {
  }

  @Override
  public void onFeedbackChanged(Signal3 source, TimedValue value) {
  }

  @Override
  public void onSelected(Signal3 source, TimedValue value) {
  }

  /**
   * The CurrentValue holds the measured current together with its short-circuit flag.
   */
  @Override
  public void onCurrentChanged(Signal3 source, CurrentValue current) {
  }

  @Override
  public void onInfoChanged(Signal3 source, VehicleState info) {
  }

  @Override
  public void onWiredChanged(Signal3 source) {
  }
}
