package app.protocol.s5;

import static org.junit.Assert.assertTrue;

import app.signal.BaseController;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import org.junit.Test;
import standin.mx10.Mx10Station;

/**
 * The MX10 LAN interface's track state against its stand-in station (a class of its own: a
 * session closed first in a JVM fixes the network serial-port client's server address, which the
 * serial test of Mx10DriverTest needs to set).
 */
public class Mx10TrackStateDriverTest {

  private static boolean got(Mx10Station station, int... frame) {
    byte[] want = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) want[i] = (byte) frame[i];
    return station.received().stream().anyMatch(f -> Arrays.equals(f, want));
  }

  /** The station reports the track state after each power command; it reaches the model. */
  @Test
  public void reportsTrackStateAfterPowerCommands() throws Exception {
    Mx10Station device = new Mx10Station();
    try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      Thread t = new Thread(() -> {
        try {
          device.serve(socket);
        } catch (Exception ignored) { }
      });
      t.setDaemon(true);
      t.start();
      try (LocalSession session = LocalSession.start("<interface type=\"MX10N\" name=\"i\">"
          + "<datagram host=\"127.0.0.1\" send-port=\"" + socket.getLocalPort() + "\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // the start-up's power on to every booster (system control 255, 1), reported back as GO
        assertTrue(LocalSession.await(() -> got(device, 2, 0, 0, 1, 1, 0x80, 255, 1) && station.getOptions() == TrackState.GO));
        ((BaseController) session.editor()).setStatus(TrackState.STOP);
        assertTrue(LocalSession.await(() -> got(device, 2, 0, 0, 1, 1, 0x80, 255, 4) && station.getOptions() == TrackState.STOP));
      }
    }
  }
}
