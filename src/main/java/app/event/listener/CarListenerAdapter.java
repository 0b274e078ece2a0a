/*
 * Gives empty bodies to CarListener's five callbacks and to TileListener's onRangeChanged, so a
 * subclass overrides only the ones it needs.
 */
package app.event.listener;

import app.layout.model2.LaneReservation;
import app.layout.model2.PropertyKey5;
import app.layout.model2.TrackFactory;
import app.layout.model2.TrackPiece2;
import app.station.Accessory;

/**
 * No-op CarListener; subclasses override only the callbacks they need.
 */
public abstract class CarListenerAdapter implements CarListener {
  @Override
  public void carAdded(TrackFactory source, TrackPiece2 car) {
  }

  @Override
  public void carRemoved(TrackFactory source, TrackPiece2 car) {
  }

  @Override
  public void carsChanged(TrackFactory source) {
  }

  @Override
  public void definitionChanged(TrackFactory source, TrackPiece2 car, PropertyKey5 key, Object value) {
  }

  @Override
  public void lanesChanged(TrackFactory source, TrackPiece2 car, LaneReservation lanes) {
  }

  /**
   * Takes an Accessory as source, not the TrackFactory that the other callbacks get, because it
   * comes from TileListener.
   */
  @Override
  public void onRangeChanged(Accessory source, int min, int max, int value) {
  }
}
