/*
 * Callbacks a TrackFactory sends about its TrackPiece2 cars: one added, removed or redefined, its
 * lanes changed with a LaneReservation, or all cars changed.
 */
package app.event.listener;

import app.layout.model2.LaneReservation;
import app.layout.model2.PropertyKey5;
import app.layout.model2.TrackFactory;
import app.layout.model2.TrackPiece2;

/**
 * Listener of the car registry; range changes come through TileListener.
 */
public interface CarListener extends TileListener {
  void carAdded(TrackFactory source, TrackPiece2 car);

  void carRemoved(TrackFactory source, TrackPiece2 car);

  void carsChanged(TrackFactory source);

  void definitionChanged(TrackFactory source, TrackPiece2 car, PropertyKey5 key, Object value);

  void lanesChanged(TrackFactory source, TrackPiece2 car, LaneReservation lanes);
}
