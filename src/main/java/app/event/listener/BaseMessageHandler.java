/*
 * Gives empty bodies to propertyChanged, released and the nine TrainObserver callbacks it
 * overrides, all with a RollingStock source, so a subclass overrides only the events it reacts to.
 */
package app.event.listener;

import app.layout.model2.BlockReservation;
import app.layout.model2.Direction;
import app.layout.model2.InfoKind;
import app.layout.model2.PropertyKey4;
import app.layout.model2.RollingStock;
import app.layout.model2.StopReason;

/**
 * No-op TrainObserver; subclasses override only the callbacks they need.
 */
public abstract class BaseMessageHandler implements TrainObserver {
  @Override
  public void propertyChanged(RollingStock source, PropertyKey4 key, Object oldValue) {
  }

  @Override
  public void released(RollingStock source) {
  }

  /**
   * Reports the actual speed; the desired speed comes through desiredSpeedChanged, so an override
   * that tracks both needs both methods.
   */
  @Override
  public void actualSpeedChanged(RollingStock source, float speed) {
  }

  @Override
  public void desiredSpeedChanged(RollingStock source, float speed) {
  }

  @Override
  public void directionChanged(RollingStock source, Direction direction) {
  }

  @Override
  public void haltRequested(RollingStock source) {
  }

  @Override
  public void infoChanged(RollingStock source, InfoKind kind) {
  }

  @Override
  public void startedMoving(RollingStock source) {
  }

  /**
   * The StopReason arrives in its own call, apart from stoppedMoving.
   */
  @Override
  public void stopReasonChanged(RollingStock source, StopReason reason) {
  }

  @Override
  public void stoppedMoving(RollingStock source) {
  }

  @Override
  public void travelStateChanged(RollingStock source, BlockReservation reservation) {
  }
}
