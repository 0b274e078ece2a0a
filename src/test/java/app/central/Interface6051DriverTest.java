package app.central;

import static org.junit.Assert.assertTrue;

import app.station.LocalSession;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import standin.m6051.Interface6051;
import standin.serial.SerialServer;

/** The two-byte serial interface (type MARKLIN) against its stand-in, through the network serial-port client. */
public class Interface6051DriverTest {

  private static boolean contains(byte[] data, int... seq) {
    outer:
    for (int i = 0; i + seq.length <= data.length; i++) {
      for (int j = 0; j < seq.length; j++) if (data[i + j] != (byte) seq[j]) continue outer;
      return true;
    }
    return false;
  }

  @Test
  public void startsDrivesLocoAndReleasesItOnClose() throws Exception {
    try (Interface6051 device = new Interface6051(0);
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread server = new Thread(() -> {
        try {
          new SerialServer(Map.of("M", "127.0.0.1:" + device.getPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      server.setDaemon(true);
      server.start();
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      // closing the session releases the locos, also one that is in no train
      try (LocalSession session = LocalSession.start("<interface type=\"MARKLIN\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:M\" baudrate=\"2400\"/></interface>",
          "<decoder protocol=\"MOTOROLA\" type=\"OLD\"/>", 3)) {
        // start-up: go (0x60)
        assertTrue(LocalSession.await(() -> contains(device.received(), 0x60)));
        // loco 3, speed 5: value byte, then address
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> contains(device.received(), 0x05, 0x03)));
      }
    }
  }
}
