package app.decoder.convert;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import standin.ecos.EcosDevice;

/** The ECoS interface (text protocol over TCP) against its stand-in station. */
public class EcosDriverTest {

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    EcosDevice device = new EcosDevice();
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread t = new Thread(() -> {
        try {
          device.serve(server);
        } catch (Exception ignored) { }
      });
      t.setDaemon(true);
      t.start();
      try (LocalSession session = LocalSession.start("<interface type=\"ECOS\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: station info, the loco manager's objects, the station's view
        assertTrue(LocalSession.await(() -> device.received().contains("get(1,info)")
            && device.received().contains("request(1,view)")));
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(r -> r.startsWith("set(1000,speedstep[5]"))));
        device.report(1, "status[STOP]");
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
