/*
 * Settings for the channel-based DCC session: each stream gets its own ZalsaRaSession, the maximum
 * packet size is reported as 64, and the default limit for an address is its bit count.
 */
package app.zalsara;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.BaseDecoder;
import app.station.ControlHandler;
import app.station.DuplexStream;
import loco.protocol.AddressInfo;

/**
 * Creates ZalsaRaSession handlers. No control type is supported, and every accessory output flag is
 * offered for any device type.
 */
public final class ZalsaRaFactory extends BaseDecoder {

  @Override
  public int getMaxPacketSize() {
    return 64;
  }

  @Override
  public AccessoryHandler createHandler(DuplexStream stream) {
    return new ZalsaRaSession(stream, this);
  }

  @Override
  public int getDefaultLimit(AddressInfo info) {
    // A 14-bit address, for example, gets a default limit of 14.
    return info.bits();
  }

  @Override
  public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType type) {
    return BaseAccessory.ALL_FLAG_SET;
  }

  @Override
  public boolean isSupported(ControlType type) {
    return false;
  }

  public ZalsaRaFactory(ControlHandler controller) {
    super(controller);
  }

}
