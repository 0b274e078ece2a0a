package app.signal;

import app.station.TrackState;
import app.layout.model.DeviceState;
import app.station.Accessory;
import app.station.AccessoryProperty;
import app.layout.model2.EventListener;
import app.layout.model2.Address3;
import com.app.layout.listener.ManagerListener;
import app.collect.immutable.ResponseStatus;
import app.collect.immutable.ImmutableList;
import app.layout.model2.TrackRouteContainer;

import java.io.IOException;

/**
 * Observes {@link Accessory}.
 */
public interface InterfaceListener extends TrackRouteContainer, EventListener<Accessory, AccessoryProperty, ManagerListener> {

  /**
   * The address has been set.
   *
   * @param interfaceInstance The accessory.
   * @param address The assigned address.
   * @param match The match flag.
   */
  void onIdentitySet(Accessory interfaceInstance, Address3 address, boolean match);

  /**
   * The index has changed.
   *
   * @param interfaceInstance The accessory.
   * @param index the new index.
   */
  void onIndexChanged(Accessory interfaceInstance, int index);

  /**
   * The decoder type has changed.
   *
   * @param interfaceInstance The accessory.
   * @param decoderClass The new decoder class.
   */
  void onDecoderChanged(Accessory interfaceInstance, TrackState decoderClass);

  /**
   * The accessory has been activated.
   *
   * @param interfaceInstance The accessory.
   */
  void onActivated(Accessory interfaceInstance);

  /**
   * The name of the accessory has changed.
   *
   * @param interfaceInstance The accessory.
   * @param name The new name.
   */
  void onNameChanged(Accessory interfaceInstance, String name);

  /**
   * The events of the accessory have changed.
   *
   * @param interfaceInstance The accessory.
   * @param events The events.
   */
  void onEventsChanged(Accessory interfaceInstance, ImmutableList<DeviceState> events);

  /**
   * An error occurred for the accessory.
   *
   * @param interfaceInstance The accessory.
   * @param exception The exception.
   */
  void onError(Accessory interfaceInstance, IOException exception);

  /**
   * The status of the accessory has changed.
   *
   * @param interfaceInstance The accessory.
   * @param status The new status.
   */
  void onStatusChanged(Accessory interfaceInstance, ResponseStatus status);

  /**
   * The sound of the accessory has changed.
   *
   * @param interfaceInstance The accessory.
   * @param newSound The new sound.
   */
  void onSoundChanged(Accessory interfaceInstance, TrackState newSound);

  /**
   * The address has been updated.
   *
   * @param interfaceInstance The accessory.
   * @param address The new address.
   * @param longAddress The address flag.
   */
  void onIdentityUpdated(Accessory interfaceInstance, Address3 address, boolean longAddress);
}
