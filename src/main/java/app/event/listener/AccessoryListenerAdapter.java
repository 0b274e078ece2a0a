/*
 * Gives empty bodies to the ten callbacks AccessoryListener declares, to propertyChanged and
 * released from PropertyListener, and to onRangeChanged from TileListener. A concrete listener
 * extends it and overrides only what it reacts to; any callback left alone receives its arguments
 * and does nothing with them.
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
 * No-op AccessoryListener; subclasses override only the callbacks they need.
 */
public abstract class AccessoryListenerAdapter implements AccessoryListener {
  @Override
  public void propertyChanged(Accessory source, AccessoryProperty key, Object oldValue) {
  }

  @Override
  public void released(Accessory source) {
  }

  @Override
  public void onAccessoriesChanged(SignalFactory source) {
  }

  @Override
  public void onAccessoryAdded(SignalFactory source, Block accessory) {
  }

  @Override
  public void onAccessoryDefinitionChanged(SignalFactory source, Block accessory, DecoderProperty key, Object value) {
  }

  @Override
  public void onAccessoryRemoved(SignalFactory source, Block accessory) {
  }

  @Override
  public void onConnectionChanged(AbstractAccessory source, Address3 address, boolean complete) {
  }

  @Override
  public void onEventsChanged(AbstractAccessory source, ImmutableList<DeviceState> devices) {
  }

  @Override
  public void onModuleControlsChanged(SignalFactory source) {
  }

  @Override
  public void onReady(AbstractAccessory source) {
  }

  @Override
  public void onStarted(AbstractAccessory source) {
  }

  /**
   * The new TrackState comes as an argument, so an override has it without asking the source.
   */
  @Override
  public void onStateChanged(AbstractAccessory source, TrackState state) {
  }

  /**
   * min, max and value arrive here but go unused, so a subclass that needs range updates has to
   * override this method.
   */
  @Override
  public void onRangeChanged(Accessory source, int min, int max, int value) {
  }
}
