/*
 * Callback interface for changes to the accessories held by a track-route container: every method
 * receives that container as source, and all but onChanged also name the accessory concerned, so
 * an implementation must provide all eight.
 */
package com.app.layout.listener;

import app.event.listener.BaseListener;
import app.layout.model2.Address3;
import app.layout.model2.TrackRouteContainer;
import app.station.Accessory;
import app.station.AccessoryProperty;

import java.io.IOException;

/**
 * Listener of the interface registry (app.signal.InterfaceManager): interfaces added, removed,
 * redefined, and what an interface reports (state, feedback, command, error).
 */
public interface ManagerListener extends BaseListener {
  void onAdded(TrackRouteContainer source, Accessory device);

  void onChanged(TrackRouteContainer source);

  void onCommand(TrackRouteContainer source, Accessory device, Address3 address, boolean on);

  /**
   * Receives the changed property and the value it held before; the new value is not among the
   * parameters.
   */
  void onDefinitionChanged(TrackRouteContainer source, Accessory device, AccessoryProperty key, Object oldValue);

  void onError(TrackRouteContainer source, Accessory device, IOException error);

  void onFeedback(TrackRouteContainer source, Accessory device, int index);

  void onRemoved(TrackRouteContainer source, Accessory device);

  void onStateChanged(TrackRouteContainer source, Accessory device);
}
