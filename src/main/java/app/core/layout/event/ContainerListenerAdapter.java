/*
 * Gives empty bodies to the eight ManagerListener callbacks it overrides, so a subclass compiles
 * while handling only a few of them. Each callback receives the TrackRouteContainer as source, and
 * all of them but onChanged also carry the Accessory concerned.
 */
package app.core.layout.event;

import app.layout.model2.Address3;
import app.layout.model2.TrackRouteContainer;
import app.station.Accessory;
import app.station.AccessoryProperty;
import com.app.layout.listener.ManagerListener;

import java.io.IOException;

/**
 * No-op listener of the interface registry; subclasses override only the callbacks they need.
 */
public abstract class ContainerListenerAdapter implements ManagerListener {
  @Override
  public void onAdded(TrackRouteContainer source, Accessory device) {
  }

  @Override
  public void onChanged(TrackRouteContainer source) {
  }

  /**
   * Does nothing, so the Address3 and the on flag of a command are dropped unless a subclass
   * overrides this.
   */
  @Override
  public void onCommand(TrackRouteContainer source, Accessory device, Address3 address, boolean on) {
  }

  @Override
  public void onDefinitionChanged(TrackRouteContainer source, Accessory device, AccessoryProperty key, Object oldValue) {
  }

  @Override
  public void onError(TrackRouteContainer source, Accessory device, IOException error) {
  }

  @Override
  public void onFeedback(TrackRouteContainer source, Accessory device, int index) {
  }

  @Override
  public void onRemoved(TrackRouteContainer source, Accessory device) {
  }

  @Override
  public void onStateChanged(TrackRouteContainer source, Accessory device) {
  }
}
