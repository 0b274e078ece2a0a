/*
 * Plugs LoDi accessory hardware into the station layer. It reports SC_ACCESSORY as its only
 * decoder output type for any device type, and it supports no control type. For each duplex stream
 * it opens one AccessoryController, with itself as the parent.
 */
package app.control.accessory;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import app.station.DecoderController;
import app.station.DuplexStream;
import app.collect.immutable.ImmutableSet;

/**
 * Implements the accessory decoder controller
 * for the LoDi family of devices.
 */
public final class AccessoryHandler extends BaseAccessory implements DecoderController {
  private static final ImmutableSet<AccessoryOutputType> SUPPORTED_TYPES =
      ImmutableSet.singleton(AccessoryOutputType.SC_ACCESSORY);

  /**
   * Creates a new instance.
   *
   * @param h0 the required parent controller
   */
  public AccessoryHandler(ControlHandler h0) {
    super(h0);
  }

  @Override
  public ImmutableSet<AccessoryOutputType> findDecoders(
      DeviceType type) {
    // The same shared one-element set is returned whatever the type argument is, because the
    // argument is never read.
    return SUPPORTED_TYPES;
  }

  @Override
  public boolean isSupported(ControlType type) {
    return false;
  }

  @Override
  public app.station.AccessoryHandler createHandler(DuplexStream stream) {
    return new AccessoryController(stream, this);
  }
}
