package accessory.pm32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.station.CommandStation;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.om32.Om32Module;
import standin.serial.SerialServer;

/** The OM32 output modules (serial) against their stand-in, through the network serial-port client. */
public class Om32DriverTest {

  @Test
  public void switchesTurnoutOutput() throws Exception {
    try (Om32Module device = new Om32Module(0);
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread server = new Thread(() -> {
        try {
          new SerialServer(Map.of("OM", "127.0.0.1:" + device.getPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      server.setDaemon(true);
      server.start();
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"OM32\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:OM\" baudrate=\"19200\"/></interface>", "", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"om32\">"
          + "<address nr=\"5\" connected=\"both\"/></interface></turnout></accessories>")) {
        Block turnout = session.editor().getBuffer().findByName("W1");
        assertTrue(LocalSession.await(() -> turnout.getInterface().getOptions() == TrackState.GO));
        // the accessory's own switch request; a left turnout's branch is its second output
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        // address 5 is module 0, output 4; the second output is channel 5: pulse high, then its repeat
        int high = Om32Level.PULSE_HIGH.getCode();
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(c -> Arrays.equals(c, new int[] {0, high, 5, 0, 0}))
            && device.received().stream().anyMatch(c -> Arrays.equals(c, new int[] {0, high, 5, 0, 1}))));
        assertTrue(LocalSession.await(() -> turnout.getHead() == SectionSpec.BRANCH_LEFT));
        // and back to straight: the first output, channel 4, pulse high
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(c -> Arrays.equals(c, new int[] {0, high, 4, 0, 0}))));
      }
    }
  }

  /** The demo capabilities leave out PM32: its interface is refused when the project loads. */
  @Test
  public void demoRefusesPm32Interface() throws Exception {
    try (LocalSession session = LocalSession.start("<interface type=\"PM32\" name=\"i\">"
        + "<serial port=\"@127.0.0.1:PM\" baudrate=\"19200\"/></interface>", 3)) {
      fail("loaded " + session.editor().getQueue().findByName("i"));
    } catch (IllegalStateException e) {
      assertEquals("Interface type not allowed: " + CommandStation.PM32, e.getCause().getMessage());
    }
  }
}
