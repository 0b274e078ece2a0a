package app.brarevan.driver;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.sx2.Sx2Station;

/** The SX2 central unit (ZS2, serial) against its stand-in, through the network serial-port client. */
public class Sx2DriverTest {

  private static boolean wrote(Sx2Station device, int bus, int address, int value) {
    return device.written().stream().anyMatch(w -> Arrays.equals(w, new int[] {bus, address, value}));
  }

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    try (Sx2Station device = new Sx2Station(0);
         SerialStandIn serial = new SerialStandIn("SX", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"ZS2\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:SX\" baudrate=\"38400\"/></interface>",
             "<decoder protocol=\"BRAREVAN\" steps=\"31\"/>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: track power on (bus 0 channel 127), auto feedback on (channel 125)
      assertTrue(LocalSession.await(() -> wrote(device, 0, 127, 0x80) && wrote(device, 0, 125, 0x80)));
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // loco 3 is channel 3 of bus 0: speed 5 in the low five bits
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> wrote(device, 0, 3, 5)));
      // the bus reports track power off
      device.setChannel(0, 127, 0);
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }
}
