package privolin.turntable;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.TurntablePosition;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.dtc.DtcTurntable;
import standin.serial.SerialServer;

/** The DTC turntable controller (serial) against its stand-in, through the network serial-port client. */
public class DtcDriverTest {

  private static Thread daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
    return t;
  }

  @Test
  public void startsAndTurns() throws Exception {
    DtcTurntable device = new DtcTurntable(48);
    try (ServerSocket dtc = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(dtc);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("DTC", "127.0.0.1:" + dtc.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"DTC\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:DTC\" baudrate=\"19200\"/></interface>", "", 3,
          "<accessories><turntable name=\"T1\" decoder=\"default\"><interface name=\"i\" device=\"dtc\">"
          + "<address nr=\"1\"/></interface></turntable></accessories>")) {
        Block table = (Block) session.editor().getBuffer().findByName("T1");
        // start-up: version, status, events on, reset acknowledged -> GO
        assertTrue(LocalSession.await(() -> table.getInterface().getOptions() == TrackState.GO));
        assertTrue(device.received().stream().anyMatch(r -> Arrays.equals(r, new int[] {20}))
            && device.received().stream().anyMatch(r -> Arrays.equals(r, new int[] {1})));
        // step 5 of 48, clockwise: TURN direction 1 to device position 5 * 48 / 48 + 1 = 6
        table.removeNode(TurntablePosition.of(5, true));
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(r -> Arrays.equals(r, new int[] {5, 1, 6, 0}))));
        // the device's CHANGE event (position 6 reached) sets the table's state
        assertTrue(LocalSession.await(() -> ((TurntablePosition) table.getHead()).getCount() == 5));
      }
    }
  }
}
