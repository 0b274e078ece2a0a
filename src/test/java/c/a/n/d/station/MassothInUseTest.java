package c.a.n.d.station;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.net.ServerSocket;
import java.util.stream.Collectors;
import org.junit.Test;
import standin.massoth.MassothStation;

/**
 * MASSOTH: a loco held by another throttle (its announce is answered "in use"). A class of its
 * own, as the network serial-port client is pointed at one stand-in per JVM.
 */
public class MassothInUseTest {

  /** The flags of the announces of loco 3, in the order sent. */
  private static String announces(MassothStation station) {
    return station.received().stream().filter(m -> m[0] == 0x04 && m.length == 4 && m[2] == 3)
        .map(m -> m[3] + " ").collect(Collectors.joining());
  }

  @Test
  public void locoInUseIsReleasedAndAnnouncedOnceMore() throws Exception {
    MassothStation device = new MassothStation();
    device.setInUse(3);
    try (ServerSocket port = LocalSession.serve(device::serve);
         SerialStandIn serial = new SerialStandIn("DIMAX", port.getLocalPort());
         LocalSession session = LocalSession.start("<interface type=\"MASSOTH\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:DIMAX\" baudrate=\"57600\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> !announces(device).isEmpty()));
      Thread.sleep(1000);
      // each announce (all flags, 208) that meets "in use": one release (announce without
      // flags, 0) and one more announce, then the driver gives up
      String sent = announces(device);
      assertTrue(sent, sent.matches("(208 0 208 )+"));
    }
  }
}
