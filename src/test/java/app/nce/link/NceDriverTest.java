package app.nce.link;

import static org.junit.Assert.assertTrue;

import app.station.LocalSession;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.nce.NceStation;
import standin.serial.SerialServer;

/** The NCE interface (serial) against its stand-in station, through the network serial-port client. */
public class NceDriverTest {

  private static boolean got(NceStation device, int... command) {
    byte[] want = new byte[command.length];
    for (int i = 0; i < command.length; i++) want[i] = (byte) command[i];
    return device.received().stream().anyMatch(c -> Arrays.equals(c, want));
  }

  @Test
  public void startsAndDrivesLoco() throws Exception {
    try (NceStation device = new NceStation(0);
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread server = new Thread(() -> {
        try {
          new SerialServer(Map.of("NCE", "127.0.0.1:" + device.getPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      server.setDaemon(true);
      server.start();
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"NCE\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:NCE\" baudrate=\"9600\"/></interface>", 3)) {
        // start-up: USB cab address (refused by a serial station), version
        assertTrue(LocalSession.await(() -> got(device, 0xb1, 0x03) && got(device, 0xaa)));
        // loco 3, forward 28 steps (sub-command 2), step 5 scaled to 126 steps: 5 * 126 / 28 = 22
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> got(device, 0xa2, 0x00, 0x03, 0x02, 22)));
      }
    }
  }
}
