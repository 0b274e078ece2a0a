package app.core.control.station.rclink;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.p50x.P50xDevice;

/** The MC2 interface (the P50X family over TCP) against the P50X stand-in on loopback. */
public class Mc2DriverTest {

  private static boolean got(P50xDevice device, int... command) {
    byte[] want = new byte[command.length];
    for (int i = 0; i < command.length; i++) want[i] = (byte) command[i];
    return device.received().stream().anyMatch(c -> Arrays.equals(c, want));
  }

  @Test
  public void startsAndDrivesLoco() throws Exception {
    try (P50xDevice device = new P50xDevice(0);
         LocalSession session = LocalSession.start("<interface type=\"MC2\" name=\"i\">"
             + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up over TCP: mode probe (NOP), version, power on; the loco's configuration (LOKCFGSET 86:
      // address 3, DCC format 3, 28 steps)
      assertTrue(LocalSession.await(() -> got(device, 0xc4) && got(device, 0xa0)
          && got(device, 0x86, 0x03, 0x00, 0x03, 0x1c)));
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // loco 3 at step 5 of 28 (speed 22 of 127), forward: LOK 03 00 16 60
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0x80, 0x03, 0x00, 0x16, 0x60)));
    }
  }
}
