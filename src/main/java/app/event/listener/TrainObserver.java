/*
 * Callbacks one RollingStock train sends about itself, on top of PropertyListener's property
 * change and release: actual and desired speed, direction, start and stop of movement, halt
 * request, stop reason, info kind and block reservation.
 */
package app.event.listener;

import app.layout.model2.BlockReservation;
import app.layout.model2.Direction;
import app.layout.model2.InfoKind;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RollingStock;
import app.layout.model2.StopReason;

/**
 * Listener of one train: speed, direction, movement, stop reason and travel state.
 */
public interface TrainObserver extends PropertyListener<RollingStock, PropertyKey4> {
  void actualSpeedChanged(RollingStock source, float speed);

  void desiredSpeedChanged(RollingStock source, float speed);

  void directionChanged(RollingStock source, Direction direction);

  void haltRequested(RollingStock source);

  void infoChanged(RollingStock source, InfoKind kind);

  void startedMoving(RollingStock source);

  void stopReasonChanged(RollingStock source, StopReason reason);

  void stoppedMoving(RollingStock source);

  /**
   * The reservation passed here is the train's new BlockReservation.
   */
  void travelStateChanged(RollingStock source, BlockReservation reservation);
}
