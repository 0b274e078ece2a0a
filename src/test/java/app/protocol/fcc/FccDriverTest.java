package app.protocol.fcc;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.fcc.FccStation;
import standin.serial.SerialServer;

/** The FCC central (serial) against its stand-in, through the network serial-port client. */
public class FccDriverTest {

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  @Test
  public void startsDrivesLocoAndReportsStop() throws Exception {
    FccStation device = new FccStation();
    try (ServerSocket fcc = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(fcc);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("FCC", "127.0.0.1:" + fcc.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"FCC\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:FCC\" baudrate=\"230400\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: version, then channel 110 of bus 0 (the protocol set); the polled go flags
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        assertTrue(device.received().stream().anyMatch(r -> Arrays.equals(r, new int[] {129}))
            && device.received().stream().anyMatch(r -> Arrays.equals(r, new int[] {0, 110, 0})));
        // DCC loco 3: a slot for address 3 << 2 = 12, then speed (command 19) with bit 7 forward
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream()
            .anyMatch(r -> r[0] == 121 && r[1] == 1 && r[2] == 0 && r[3] == 12)));
        assertTrue(LocalSession.await(() -> device.received().stream()
            .anyMatch(r -> r[0] == 121 && r[1] == 19 && (r[3] & 0x7F) > 0)));
        // the central is stopped on its own: the polled bus flags report it
        device.setGo(false);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
