package app.event.listener;

import app.station.Accessory;

/**
 * No-op TileListener; subclasses override only what they need.
 */
public abstract class TileListenerAdapter implements TileListener {
  @Override
  public void onRangeChanged(Accessory source, int min, int max, int value) {
  }
}
