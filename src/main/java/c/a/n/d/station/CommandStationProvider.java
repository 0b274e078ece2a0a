/*
 * Creates a new CommandStationDriver for each DuplexStream, passing itself so the driver can reach
 * its callback. It reports every ControlType as unsupported and gives 29 as the default limit for
 * any address.
 */
package c.a.n.d.station;

import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import loco.protocol.AddressInfo;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class CommandStationProvider extends BaseAccessory {

  private static final DecoderCapabilities options =
      DecoderCapabilities.withProgramming(1024, false, BitOperation.WRITE_BYTE);

  public CommandStationProvider(ControlHandler callback) {
    super(callback);
  }

  @Override
  public boolean isSupported(ControlType deviceType) {
    return false;
  }

  @Override
  public AccessoryHandler createHandler(DuplexStream stream) {
    return new CommandStationDriver(stream, this);
  }

  @Override
  public int getDefaultLimit(AddressInfo address) {
    return 29;
  }
}
