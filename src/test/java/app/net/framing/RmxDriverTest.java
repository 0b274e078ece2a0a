package app.net.framing;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.rmx.RmxStation;

/** The RMX network interface (RMX_NET) against its stand-in central unit. */
public class RmxDriverTest {

  /**
   * Builds the expected frame from ints cast to byte and looks for an exact match among every
   * frame received.
   */
  private static boolean got(RmxStation device, int... frame) {
    byte[] want = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) want[i] = (byte) frame[i];
    return device.received().stream().anyMatch(f -> Arrays.equals(f, want));
  }

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    try (RmxStation device = new RmxStation(0);
         LocalSession session = LocalSession.start("<interface type=\"RMX_NET\" name=\"i\">"
             + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: hello (ACK request), then track power on through CONTROL
      assertTrue(LocalSession.await(() -> got(device, 0x00, 0x00)));
      // GO is reached only after the driver's CONTROL command turns track power on.
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // LOC_SPEED address 00 03, step 5, direction byte 0 (forward)
      session.loco().setSpeedStep(5);
      // Expected bytes: 0x24, address 00 03, step 5 as it stands, and direction 0 for forward.
      assertTrue(LocalSession.await(() -> got(device, 0x24, 0x00, 0x03, 0x05, 0x00)));
      device.powerOff();
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }
}
