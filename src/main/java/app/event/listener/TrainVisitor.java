/*
 * Callbacks a SignalFactory2 registry sends about its RollingStock trains: one added or removed, a
 * definition change with key and value, a new desired speed, route state or step, a new block
 * reservation, or a change to the whole list.
 */
package app.event.listener;

import app.layout.model2.BlockReservation;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RollingStock;
import app.layout.model2.SignalFactory2;

/**
 * Listener of the train registry.
 */
public interface TrainVisitor extends BaseListener {
  /**
   * Passes the train's new BlockReservation with a flag telling whether its position changed.
   */
  void blocksChanged(SignalFactory2 source, RollingStock train, BlockReservation reservation, boolean positionChanged);

  void definitionChanged(SignalFactory2 source, RollingStock train, PropertyKey4 key, Object value);

  void desiredSpeedChanged(SignalFactory2 source, RollingStock train);

  void routeStateChanged(SignalFactory2 source, RollingStock train);

  void stepChanged(SignalFactory2 source, RollingStock train);

  void trainAdded(SignalFactory2 source, RollingStock train);

  void trainRemoved(SignalFactory2 source, RollingStock train);

  void trainsChanged(SignalFactory2 source);
}
