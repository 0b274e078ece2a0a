/*
 * Joins the callbacks of one Accessory station, which are PropertyListener's plus
 * onStationChanged, with those of the StationManager2 registry for stations added, removed,
 * redefined or changed in state.
 */
package app.event.listener;

import app.layout.model2.Accessory;
import app.layout.model2.DecoderProperty2;
import app.signal.StationManager2;

/**
 * Listener of one station and of the station registry.
 */
public interface StationListener extends PropertyListener<Accessory, DecoderProperty2>, BaseListener {
  void onStationChanged(Accessory source);

  void stationAdded(StationManager2 source, Accessory station);

  /**
   * The key names the changed definition property and value is its new value.
   */
  void stationDefinitionChanged(StationManager2 source, Accessory station, DecoderProperty2 key, Object value);

  void stationRemoved(StationManager2 source, Accessory station);

  void stationStateChanged(StationManager2 source, Accessory station);

  void stationsChanged(StationManager2 source);
}
