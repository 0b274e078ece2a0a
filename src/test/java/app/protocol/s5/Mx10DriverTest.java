package app.protocol.s5;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Direction;
import app.signal.BaseController;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import org.junit.Test;
import standin.mx10.Mx10Station;

/** The MX10 LAN interface (UDP frames) against its stand-in station. */
public class Mx10DriverTest {

  private static boolean got(Mx10Station station, int... frame) {
    byte[] want = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) want[i] = (byte) frame[i];
    return station.received().stream().anyMatch(f -> Arrays.equals(f, want));
  }

  @Test
  public void startsDrivesLocoAndReportsTrackStop() throws Exception {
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
        // start-up: the station's session event names session 0x8001; the driver's later requests
        // (info, feedback reads) are addressed to it
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(f -> f[4] == 0x01 && f[5] == (byte) 0x80)));
        // and power on to every booster (system control 255, 1), which the station reports back as GO
        assertTrue(LocalSession.await(() -> got(device, 2, 0, 0, 1, 1, 0x80, 255, 1) && station.getOptions() == TrackState.GO));
        // loco 3, step 5 forward: length 4, group 2, code 2 command, address 3, speed 5 with
        // direction bits 0 (forward, as the driver reads the station's speed reports)
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> got(device, 4, 0, 2, 9, 3, 0, 5, 0, 0, 0)));
        // the station reports loco 3 at step 5 backward, bit 10 set as the driver sends it
        device.event(2, 2, 0, (byte) 3, (byte) 0, (byte) 5, (byte) 4, (byte) 0, (byte) 0);
        assertTrue(LocalSession.await(() -> session.loco().getDirection() == Direction.BACKWARD));
        // stop to every booster (255, 4): the station reports track 1 stopped (system control, command 4)
        ((BaseController) session.editor()).setStatus(TrackState.STOP);
        assertTrue(LocalSession.await(() -> got(device, 2, 0, 0, 1, 1, 0x80, 255, 4) && station.getOptions() == TrackState.STOP));
      }
    }
  }

  /** The USB interface (MX10S): the same frames as a byte stream over the serial port. */
  @Test
  public void serialStartsDrivesLocoAndReportsTrackStop() throws Exception {
    Mx10Station device = new Mx10Station();
    try (ServerSocket server = LocalSession.serve(device::serve);
         SerialStandIn serial = new SerialStandIn("MX10", server.getLocalPort())) {
      try (LocalSession session = LocalSession.start("<interface type=\"MX10S\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:MX10\" baudrate=\"19200\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up as on the network: later requests go to the session the station named
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(f -> f[4] == 0x01 && f[5] == (byte) 0x80)));
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> got(device, 4, 0, 2, 9, 3, 0, 5, 0, 0, 0)));
        device.event(0, 0, 0, (byte) 0, (byte) 0, (byte) 1, (byte) 4);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
