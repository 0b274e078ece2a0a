package app.net.framing;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.rmx.RmxSerialStation;

/** The RMX central unit on its serial interface (RMX, checksummed frames) against its stand-in, through the network serial-port client. */
public class RmxSerialDriverTest {

  private static boolean got(RmxSerialStation device, int... frame) {
    byte[] want = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) want[i] = (byte) frame[i];
    return device.received().stream().anyMatch(f -> Arrays.equals(f, want));
  }

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    try (RmxSerialStation device = new RmxSerialStation(0);
         SerialStandIn serial = new SerialStandIn("RMX", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"RMX\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:RMX\" baudrate=\"115200\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: hello (ACK request), track power on through CONTROL port 0
      assertTrue(LocalSession.await(() -> got(device, 0x00, 0x00) && got(device, 0x03, 0x00, 0x80)));
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // loco 3: its multiplex channel is asked for (20 00 03), then LOC_SPEED on channel 1, step 5,
      // direction 0 (forward)
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0x20, 0x00, 0x03) && got(device, 0x24, 0x01, 0x05, 0x00)));
      device.powerOff();
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }
}
