/*
 * Gives empty bodies to the eleven callbacks ListenerSupport declares and to propertyChanged and
 * released, all with a TrackPiece2 source. A subclass extends it to react to a few car events
 * without writing out the rest.
 */
package app.event.listener;

import app.layout.model2.Direction;
import app.layout.model2.InfoKind;
import app.layout.model2.LaneReservation;
import app.layout.model2.PropertyKey5;
import app.layout.model2.TrackPiece2;

/**
 * No-op ListenerSupport; subclasses override only the callbacks they need.
 */
public abstract class AccessoryListenerBase implements ListenerSupport {
  @Override
  public void propertyChanged(TrackPiece2 source, PropertyKey5 key, Object oldValue) {
  }

  @Override
  public void released(TrackPiece2 source) {
  }

  /**
   * Carries only the new step, unlike stepChanged below.
   */
  @Override
  public void decoderStepChanged(TrackPiece2 source, int step) {
  }

  @Override
  public void decoderStopped(TrackPiece2 source) {
  }

  @Override
  public void desiredSpeedChanged(TrackPiece2 source, float speed) {
  }

  @Override
  public void directionChanged(TrackPiece2 source, Direction direction) {
  }

  @Override
  public void functionChanged(TrackPiece2 source, int function) {
  }

  @Override
  public void infoChanged(TrackPiece2 source, InfoKind kind) {
  }

  @Override
  public void limitsChanged(TrackPiece2 source) {
  }

  @Override
  public void positionChanged(TrackPiece2 source) {
  }

  @Override
  public void reservationChanged(TrackPiece2 source, LaneReservation lanes) {
  }

  /**
   * Passes both the new step and the previous one, so an override can tell which way the step
   * moved without keeping state of its own.
   */
  @Override
  public void stepChanged(TrackPiece2 source, int step, int previous) {
  }

  @Override
  public void stopped(TrackPiece2 source) {
  }
}
