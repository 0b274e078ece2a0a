package app.station.xpressnet;

import static org.junit.Assert.assertTrue;

import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.xpressnet.XpressNetDevice;

/** The ZF5 interface (XpressNet, serial) against the XpressNet stand-in, through the stand-in serial server. */
public class Zf5DriverTest {

  private static boolean got(XpressNetDevice device, int... frame) {
    byte[] want = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) want[i] = (byte) frame[i];
    return device.received().stream().anyMatch(f -> Arrays.equals(f, want));
  }

  /** The project's ZF5 element (with its loco polling setting) loads, the station starts and drives a loco. */
  @Test
  public void startsAndDrivesLoco() throws Exception {
    try (XpressNetDevice device = new XpressNetDevice(0, false);
         SerialStandIn serial = new SerialStandIn("ZF5", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"ZF5\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:ZF5\" baudrate=\"57600\"/><locomotive interval=\"200\"/></interface>", 3)) {
      // start-up: station version, interface version; the station is online with track power
      assertTrue(LocalSession.await(() -> got(device, 0x21, 0x21) && got(device, 0xf0)));
      assertTrue(LocalSession.await(() -> session.loco().getInterface().getOptions() == TrackState.GO));
      // loco 3, 28 steps, forward, step 5: E4 12 00 03 R|04
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0xe4, 0x12, 0x00, 0x03, 0x84)));
    }
  }
}
