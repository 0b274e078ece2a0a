package c.a.n.d.station;

import static org.junit.Assert.assertTrue;

import app.io.BufferedStreamInput;
import app.io.ChecksumException;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.massoth.MassothStation;
import standin.serial.SerialServer;

/** The MASSOTH station (serial) against its stand-in, through the network serial-port client. */
public class MassothDriverTest {

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  private static boolean got(MassothStation station, int... message) {
    return station.received().stream().anyMatch(m -> Arrays.equals(m, message));
  }

  @Test
  public void startsDrivesLocoAndReportsStop() throws Exception {
    MassothStation device = new MassothStation();
    try (ServerSocket port = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(port);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("DIMAX", "127.0.0.1:" + port.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"MASSOTH\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:DIMAX\" baudrate=\"57600\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: interface mode on, emergency stop reset (echoed by the station) -> GO
        assertTrue(LocalSession.await(() -> got(device, 0x18, 1, 0, 0, 57, 244)
            && station.getOptions() == TrackState.GO));
        // loco 3, 28 steps, step 5 forward: announced, configured, then DRIVE 0 3 (0x80 | 5 + 3)
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> got(device, 0x04, 0, 3, 0xD0)
            && got(device, 0x05, 0, 3, 5, 0) && got(device, 0x01, 0, 3, 0x88)));
        // system status event: track stopped
        device.status(1);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }

  @Test(expected = ChecksumException.class)
  public void corruptLongMessageWithCount255IsChecksumError() throws Exception {
    // long form (code 0x40), count 255, 255 zero data bytes; the xor of all bytes is not 0
    byte[] bytes = new byte[3 + 255];
    bytes[0] = 0x40;
    bytes[1] = 0x01;
    bytes[2] = (byte) 255;
    BufferedStreamInput in = new BufferedStreamInput(new ByteArrayInputStream(bytes) {
      @Override public synchronized int available() {
        return 0; // nothing is pending when the reader starts
      }
    }, 512, 512, "test");
    in.start();
    new MassothReader(in).read();
  }
}
