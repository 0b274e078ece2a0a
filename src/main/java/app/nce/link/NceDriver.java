/*
 * Supplies the station settings for the NCE link and creates one NceSession per DuplexStream,
 * passing itself as that session's settings. It reports a 64-byte maximum packet, returns the same
 * accessory output set for every device type, and supports no ControlType.
 */
package app.nce.link;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import app.layout.model2.DeviceType;
import app.collect.immutable.ImmutableSet;
import app.station.BaseAccessory;
import app.station.BaseDecoder;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class NceDriver extends BaseDecoder {

  private static final DecoderCapabilities WRITE_SETTINGS=DecoderCapabilities.withProgramming(1024, true, BitOperation.WRITE_BYTE);
  
  public NceDriver(ControlHandler controlHandler) {
    super(controlHandler);
  }
  
  @Override
  public NceSession createHandler(DuplexStream stream) {
    return new NceSession(stream,this);
  }
  
  public int getEventInterval() {
    // Feedback polling interval, defaulting to 250 through getIntValue. NceSession reads it once,
    // in its constructor.
    return getIntValue(ConfigVariable.EVENT_INTERVAL, 250);
  }

  public void setEventInterval(int value) {
    setIntOption(ConfigVariable.EVENT_INTERVAL, value, 250);
  }
  
  @Override
  public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType deviceType) {
    return BaseAccessory.ALL_FLAG_SET;
  }
  
  @Override
  public int getMaxPacketSize() {
    return 64;
  }

  @Override
  public boolean isSupported(ControlType action) {
    return false;
  }
  
}
