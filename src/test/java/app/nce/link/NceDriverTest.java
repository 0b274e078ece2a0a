package app.nce.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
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
  public void startsDrivesLocoAndSwitchesTurnout() throws Exception {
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
          + "<serial port=\"@127.0.0.1:NCE\" baudrate=\"9600\"/></interface>",
          "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"6\" connected=\"both\"/></interface></turnout></accessories>")) {
        // start-up: USB cab address (refused by a serial station), version
        assertTrue(LocalSession.await(() -> got(device, 0xb1, 0x03) && got(device, 0xaa)));
        // loco 3, forward 28 steps (sub-command 2), step 5 scaled to 126 steps: 5 * 126 / 28 = 22
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> got(device, 0xa2, 0x00, 0x03, 0x02, 22)));
        // its 28-step mode went first (config 8D 00 03 02), and only once: step 6 (27) sends no new config
        session.loco().setSpeedStep(6);
        assertTrue(LocalSession.await(() -> got(device, 0xa2, 0x00, 0x03, 0x02, 27)));
        assertEquals(1, device.received().stream().filter(c -> (c[0] & 0xff) == 0x8d).count());
        assertTrue(got(device, 0x8d, 0x00, 0x03, 0x02));
        // turnout 6 to its branch and back: accessory command AD 00 06, operation 03 (red output), then 04 (green)
        Block turnout = session.editor().getBuffer().findByName("W1");
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        assertTrue(LocalSession.await(() -> got(device, 0xad, 0x00, 0x06, 0x03, 0x00)
            && turnout.getHead() == SectionSpec.BRANCH_LEFT));
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> got(device, 0xad, 0x00, 0x06, 0x04, 0x00)));
      }
    }
  }
}
