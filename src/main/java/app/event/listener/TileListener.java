/*
 * One callback giving an accessory's range bounds and its current value.
 */
package app.event.listener;

import app.station.Accessory;

public interface TileListener extends BaseListener {
  void onRangeChanged(Accessory source, int min, int max, int value);
}
