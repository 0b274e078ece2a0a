/*
 * Runs the DTC turntable driver end to end over loopback. A DtcTurntable device serves one socket,
 * and a SerialServer maps the port name DTC to it on a second socket. The program's LocalSession
 * reaches the device through the network serial-port client that the serial.port.network property
 * points at. The test waits on model state and on the frames the device recorded.
 */
package privolin.turntable;

import static org.junit.Assert.assertTrue;

import app.layout.model2.RouteElement;
import app.layout.model2.TurntablePosition;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import standin.dtc.DtcTurntable;
import standin.serial.SerialServer;

/** The DTC turntable controller (serial) against its stand-in, through the network serial-port client. */
public class TurntableDriverTest {

  /**
   * Daemon threads, because the serve loops are never stopped and must not keep the JVM alive.
   */
  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  @Test
  public void startsTurnsAndReportsPosition() throws Exception {
    DtcTurntable device = new DtcTurntable(48);
    // Port 0 picks free ports on the loopback address, so parallel runs do not clash.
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
      // Must be set before LocalSession.start, so the session's serial client connects through
      // this SerialServer.
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"DTC\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:DTC\" baudrate=\"19200\"/></interface>", "", 3,
          "<accessories><turntable name=\"T1\"><connections max=\"24\"/><interface name=\"i\" device=\"dtc\">"
          + "<address nr=\"1\"/></interface></turntable></accessories>")) {
        RouteElement turntable = (RouteElement) session.editor().getBuffer().findByName("T1");
        // start-up: version, events on, then the acknowledged reset sets the track to GO
        assertTrue(LocalSession.await(() -> turntable.getInterface().getOptions() == TrackState.GO));
        assertTrue(device.received().stream().anyMatch(r -> r[0] == 20));
        // step 5 of 24 clockwise is TURN direction 1, sensor position 5 * 48 / 24 + 1 = 11
        turntable.switchToState(TurntablePosition.of(5, true));
        // r.length > 2 guards the index before r[2] is read.
        assertTrue(LocalSession.await(() -> device.received().stream()
            .anyMatch(r -> r[0] == 5 && r.length > 2 && r[2] == 11)));
        // the device's change event (reached, position 11) sets the turntable to step 5
        assertTrue(LocalSession.await(() -> turntable.getHead().getCount() == 5));
      }
    }
  }
}
