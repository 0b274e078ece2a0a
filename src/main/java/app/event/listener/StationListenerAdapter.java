/*
 * Empty bodies for the StationListener callbacks, covering both those a station sends about itself
 * and those the StationManager2 registry sends. A subclass overrides only what it handles.
 */
package app.event.listener;

import app.layout.model2.Accessory;
import app.layout.model2.DecoderProperty2;
import app.signal.StationManager2;

/**
 * No-op StationListener; subclasses override only the callbacks they need.
 */
public abstract class StationListenerAdapter implements StationListener {
  /**
   * The oldValue is the value the key held before the change; it is ignored here.
   */
  @Override
  public void propertyChanged(Accessory source, DecoderProperty2 key, Object oldValue) {
  }

  @Override
  public void released(Accessory source) {
  }

  @Override
  public void onStationChanged(Accessory source) {
  }

  @Override
  public void stationAdded(StationManager2 source, Accessory station) {
  }

  @Override
  public void stationDefinitionChanged(StationManager2 source, Accessory station, DecoderProperty2 key, Object value) {
  }

  @Override
  public void stationRemoved(StationManager2 source, Accessory station) {
  }

  @Override
  public void stationStateChanged(StationManager2 source, Accessory station) {
  }

  /**
   * This callback carries only the registry and no station, so it stands for a change to the list
   * as a whole.
   */
  @Override
  public void stationsChanged(StationManager2 source) {
  }
}
