package app.control.accessory;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.DatagramSocket;
import java.net.InetAddress;
import org.junit.Test;
import standin.lodi.LodiStation;

/** The LoDi-Rektor command station (UDP) against its stand-in. */
public class RektorSessionTest {

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    LodiStation device = new LodiStation();
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      Thread t = new Thread(() -> {
        try {
          device.serve(socket);
        } catch (Exception ignored) { }
      });
      t.setDaemon(true);
      t.start();
      try (LocalSession session = LocalSession.start("<interface type=\"LODI_RE\" name=\"i\">"
          + "<datagram host=\"127.0.0.1\" send-port=\"" + socket.getLocalPort() + "\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: INFO (device type 3), then the module list
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(r -> r[0] == 0xA0)));
        assertTrue(device.received().get(0)[0] == 0x0F);
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(r -> r[0] == 0xC1)));
        // the station switches its power off: BOOSTER_ON event for module 255, command 0
        device.reportPower(true);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        device.reportPower(false);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
