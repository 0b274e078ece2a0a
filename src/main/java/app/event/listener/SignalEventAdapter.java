/*
 * Empty bodies for the TrainVisitor callbacks that a SignalFactory2 sends about the RollingStock
 * trains it holds. A subclass overrides only the ones it needs, and the rest ignore the event.
 */
package app.event.listener;

import app.layout.model2.BlockReservation;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RollingStock;
import app.layout.model2.SignalFactory2;

/**
 * No-op TrainVisitor; subclasses override only the callbacks they need.
 */
public abstract class SignalEventAdapter implements TrainVisitor {
  /**
   * The reservation and the positionChanged flag arrive together with the train; this default
   * ignores both.
   */
  @Override
  public void blocksChanged(SignalFactory2 source, RollingStock train, BlockReservation reservation,
      boolean positionChanged) {
  }

  @Override
  public void definitionChanged(SignalFactory2 source, RollingStock train, PropertyKey4 key, Object value) {
  }

  @Override
  public void desiredSpeedChanged(SignalFactory2 source, RollingStock train) {
  }

  @Override
  public void routeStateChanged(SignalFactory2 source, RollingStock train) {
  }

  @Override
  public void stepChanged(SignalFactory2 source, RollingStock train) {
  }

  @Override
  public void trainAdded(SignalFactory2 source, RollingStock train) {
  }

  @Override
  public void trainRemoved(SignalFactory2 source, RollingStock train) {
  }

  /**
   * Carries only the factory, with no train, so an override has to read the trains it needs from
   * the source.
   */
  @Override
  public void trainsChanged(SignalFactory2 source) {
  }
}
