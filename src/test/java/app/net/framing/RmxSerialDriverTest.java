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
             + "<serial port=\"@127.0.0.1:RMX\" baudrate=\"115200\"/></interface>", "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
             "<locomotive name=\"M\" type=\"DIESEL\"><decoder protocol=\"DCC\" steps=\"28\"/>"
             + "<interface name=\"i\" address=\"4\"/></locomotive>", "")) {
      Accessory station = session.loco().getInterface();
      // start-up: hello (ACK request), track power on through CONTROL port 0
      assertTrue(LocalSession.await(() -> got(device, 0x00, 0x00) && got(device, 0x03, 0x00, 0x80)));
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // loco 3: its multiplex channel is asked for (20 00 03), then LOC_SPEED on channel 1, step 5,
      // direction 0 (forward)
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0x20, 0x00, 0x03) && got(device, 0x24, 0x01, 0x05, 0x00)));
      // loco 4 gets the next channel, 2 (its mode is 1 like loco 3's): LOC_SPEED on channel 2, step 7
      session.editor().getRegistry().findByName("M").setSpeedStep(7);
      assertTrue(LocalSession.await(() -> got(device, 0x20, 0x00, 0x04) && got(device, 0x24, 0x02, 0x07, 0x00)));
      device.powerOff();
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }
}
