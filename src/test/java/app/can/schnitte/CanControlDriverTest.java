package app.can.schnitte;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import org.junit.Test;
import standin.cs2.Cs2Station;

/** The CAN-Control interface (CDB_CC, CAN frames over serial) against the CAN stand-in, through the network serial-port client. */
public class CanControlDriverTest {

  /** A received frame with this command (byte 1 without response bit), length and data; the hash is not compared. */
  private static boolean got(Cs2Station device, int command, int... data) {
    return device.received().stream().anyMatch(f -> {
      if (f[1] != (byte) (command << 1) || f[4] != data.length) return false;
      for (int i = 0; i < data.length; i++) if (f[5 + i] != (byte) data[i]) return false;
      return true;
    });
  }

  @Test
  public void startsDrivesLocoAndReportsStop() throws Exception {
    try (Cs2Station device = new Cs2Station(0);
         SerialStandIn serial = new SerialStandIn("CC", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"CDB_CC\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:CC\" baudrate=\"500000\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: ping for the devices on the bus, then track power on (system go to every device)
      assertTrue(LocalSession.await(() -> got(device, 0x18) && got(device, 0x00, 0, 0, 0, 0, 1)));
      // speed of DCC loco 3 (id 0xC003), step 5 of 28: (5 - 1) * 37 + 1 = 149
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0x04, 0, 0, 0xc0, 0x03, 0, 149)));
      // the bus reports "stop" (system command, sub-command 0)
      device.send(0x00, 0, 0, 0, 0, 0);
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }
}
