package app.protocol.s5;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import standin.mx1.Mx1Station;
import standin.serial.SerialServer;

/** The MX1 command station (serial) against its stand-in, through the network serial-port client. */
public class Mx1DriverTest {

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  private static boolean got(Mx1Station device, int command) {
    return device.received().stream().anyMatch(m -> (m[1] & 0x40) == 0 && (m[2] & 0xFF) == command);
  }

  @Test
  public void startsDrivesLocoAndReportsTrackStop() throws Exception {
    Mx1Station device = new Mx1Station();
    try (ServerSocket mx1 = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(mx1);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("MX1", "127.0.0.1:" + mx1.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"MX1\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:MX1\" baudrate=\"9600\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: reset, serial mode on, equipment and station queries; the polled track state
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        assertTrue(got(device, 0x00) && got(device, 0x11) && got(device, 0x0d) && got(device, 0x0b));
        // LOC (3): address high, low 3, then a speed above 0
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream()
            .anyMatch(m -> m[2] == 3 && m.length > 6 && m[4] == 3 && m[5] != 0)));
        // the station reports its track stopped (TRACK event, stop bit 0x02)
        device.reportStop(true);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
