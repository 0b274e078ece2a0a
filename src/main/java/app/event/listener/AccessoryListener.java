/*
 * Declares the callbacks from two kinds of source: a SignalFactory reports changes to its list of
 * Block accessories (added, removed, redefined, module controls), and an AbstractAccessory reports
 * its own life cycle (started, ready, track state, connection of an address, events). Through
 * PropertyListener it also gets AccessoryProperty changes on an Accessory, and through
 * TileListener range changes.
 */
package app.event.listener;

import app.collect.immutable.ImmutableList;
import app.layout.model.DeviceState;
import app.layout.model2.Address3;
import app.layout.model2.Block;
import app.layout.model2.DecoderProperty;
import app.layout.model2.SignalFactory;
import app.station.AbstractAccessory;
import app.station.Accessory;
import app.station.AccessoryProperty;
import app.station.TrackState;

/**
 * Listener of accessories: of one interface accessory (a command station's), and of the accessory
 * registry, whose range changes come through TileListener.
 */
public interface AccessoryListener extends PropertyListener<Accessory, AccessoryProperty>, TileListener {
  void onAccessoriesChanged(SignalFactory source);

  void onAccessoryAdded(SignalFactory source, Block accessory);

  void onAccessoryDefinitionChanged(SignalFactory source, Block accessory, DecoderProperty key, Object value);

  void onAccessoryRemoved(SignalFactory source, Block accessory);

  void onConnectionChanged(AbstractAccessory source, Address3 address, boolean complete);

  void onEventsChanged(AbstractAccessory source, ImmutableList<DeviceState> devices);

  void onModuleControlsChanged(SignalFactory source);

  void onReady(AbstractAccessory source);

  void onStarted(AbstractAccessory source);

  /**
   * Takes the TrackState itself, while onReady and onStarted carry only the source.
   */
  void onStateChanged(AbstractAccessory source, TrackState state);
}
