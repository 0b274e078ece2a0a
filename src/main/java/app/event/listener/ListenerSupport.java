/*
 * Callbacks one TrackPiece2 car sends, beside PropertyListener's PropertyKey5 changes. Steps come
 * two ways: decoderStepChanged with the new step only, and stepChanged with the new and previous
 * step. A stop likewise comes as decoderStopped or as stopped. Lanes come as a LaneReservation,
 * while limit and position changes carry only the source.
 */
package app.event.listener;

import app.layout.model2.Direction;
import app.layout.model2.InfoKind;
import app.layout.model2.LaneReservation;
import app.layout.model2.PropertyKey5;
import app.layout.model2.TrackPiece2;

/**
 * Listener of one car: speed, steps, direction, functions, limits, position and lanes.
 */
public interface ListenerSupport extends PropertyListener<TrackPiece2, PropertyKey5> {
  void decoderStepChanged(TrackPiece2 source, int step);

  void decoderStopped(TrackPiece2 source);

  void desiredSpeedChanged(TrackPiece2 source, float speed);

  void directionChanged(TrackPiece2 source, Direction direction);

  void functionChanged(TrackPiece2 source, int function);

  void infoChanged(TrackPiece2 source, InfoKind kind);

  void limitsChanged(TrackPiece2 source);

  void positionChanged(TrackPiece2 source);

  void reservationChanged(TrackPiece2 source, LaneReservation lanes);

  void stepChanged(TrackPiece2 source, int step, int previous);

  void stopped(TrackPiece2 source);
}
