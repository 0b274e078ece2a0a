/*
 * Reads and writes this protocol's station settings through the inherited value helpers. Each
 * getter falls back to a fixed default: 75 for the event interval, true for new functions, 128 for
 * the long address offset and 0 for the protocol mask. createHandler ties these settings to a
 * ChannelController built on the given connection, and that controller reads the values once in
 * its constructor.
 */
package app.protocol.fcc;

import app.collect.immutable.BitEnumSet;
import app.layout.model2.BitOperation;
import app.layout.model2.DecoderCapabilities;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import c.a.n.d.bus.BusBase;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;

public final class ChannelConfig extends BusBase {

  public ChannelConfig(ControlHandler context) {
    super(context);
  }

  public int getEventInterval() {
    return getIntValue(ConfigVariable.EVENT_INTERVAL, 75);
  }

  public BitEnumSet<ProtocolType> getProtocols() {
    // The stored integer is turned into a set of ProtocolType values; ChannelController copies
    // this set as the protocols it must switch the station to.
    return BitEnumSet.create(getIntValue(ConfigVariable.PROTOCOLS, 0), ProtocolType.class);
  }
  
  public final boolean isNewFunctions() {
    return getBoolValue(ConfigVariable.NEW_FUNCTIONS, true);
  }
  
  public void setEventInterval(int interval) {
    setIntOption(ConfigVariable.EVENT_INTERVAL, interval, 75);
  }
  
  public final void setNewFunctions(boolean newFunctions) {
    setBoolOption(ConfigVariable.NEW_FUNCTIONS, newFunctions, true);
  }

  /**
   * Long address offset
   * 
   * @param longAddressOffset starting address of long addresses
   */
  public final void setLongAddressOffset(int longAddressOffset) {
    setIntOption(ConfigVariable.LONG_ADDRESS_OFFSET, longAddressOffset, 128);
  }

  public final int getLongAddressOffset() {
    return getIntValue(ConfigVariable.LONG_ADDRESS_OFFSET, 128);
  }

  @Override
  public int getSupportedSteps(AddressInfo function) {
    // The supported step count is not a setting of its own: it is the channel limit for the given
    // address info.
    return getChannelLimit(function);
  }
  
  @Override
  public AccessoryHandler createHandler(DuplexStream connection) {
    return new ChannelController(connection, this);
  }

  @Override
  public int getLimit(AddressInfo function, int limit) {
    // Caps the requested limit at the address info's effective bit count; e.g. effectiveBits 14
    // with limit 33 gives 14.
    return Math.min(function.effectiveBits(), limit);
  }

  @Override
  public int getDefaultLimit(AddressInfo type) {
    // The default is 33 whatever the address info.
    return 33;
  }

  
  private static final DecoderCapabilities LOCOS = DecoderCapabilities.withMain(1024, false, BitOperation.WRITE_BYTE);
}
