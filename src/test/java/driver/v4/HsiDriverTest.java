package driver.v4;

import static org.junit.Assert.assertTrue;

import app.station.LocalSession;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.hsi.HsiDevice;
import standin.serial.SerialServer;

/**
 * The HSI-88 feedback interface (serial) against its stand-in, through the network serial-port client. Its input
 * reports do not reach the model yet: no feedback module manager exists during a run (see the runtime part).
 */
public class HsiDriverTest {

  private static Thread daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
    return t;
  }

  @Test
  public void startsAndConfiguresModules() throws Exception {
    HsiDevice device = new HsiDevice();
    try (ServerSocket hsi = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(hsi);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("HSI", "127.0.0.1:" + hsi.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"HSI88\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:HSI\" baudrate=\"9600\"/><s88-modules left=\"1\"/></interface>", 3)) {
        // start-up: version, then one module on the left bus ('s' 1 0 0)
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(c -> c[0] == 'v')
            && device.received().stream().anyMatch(c -> Arrays.equals(c, new byte[] {'s', 1, 0, 0}))));
      }
    }
  }
}
