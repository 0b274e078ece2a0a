package calnevan.protocol;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import standin.calnevan.CalnevanNode;
import standin.serial.SerialServer;

/** The CalneVan interface (serial) against its stand-in root node, through the network serial-port client. */
public class CalnevanDriverTest {

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  @Test
  public void startsDrivesLocoAndReportsState() throws Exception {
    CalnevanNode device = new CalnevanNode();
    try (ServerSocket node = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(node);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("CV", "127.0.0.1:" + node.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"CALNEVAN\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:CV\" baudrate=\"115200\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: magic, unique id, then the node is enabled
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(m -> m[0] == 0x05)
            && device.received().stream().anyMatch(m -> m[0] == 0x03)));
        // loco 3, step 5: CS_DRIVE address low, high, format, speed only (1), speed
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream()
            .anyMatch(m -> m[0] == 0x64 && m[1] == 3 && m[2] == 0 && m[4] == 1 && (m[5] & 0x7F) > 0)));
        // the node reports its track on (CS_STATE 3 = go)
        device.reportState(3);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      }
    }
  }
}
