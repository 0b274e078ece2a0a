package accessory.pm32;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.dinamo.DinamoSystem;
import standin.serial.SerialServer;

/** The Dinamo system (serial, polled) against its stand-in, through the network serial-port client. */
public class DinamoDriverTest {

  private static boolean got(DinamoSystem system, int... args) {
    return system.received().stream().anyMatch(a -> Arrays.equals(a, args));
  }

  @Test
  public void startsAndReportsOutput() throws Exception {
    try (DinamoSystem system = new DinamoSystem(0);
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread server = new Thread(() -> {
        try {
          new SerialServer(Map.of("RM", "127.0.0.1:" + system.getPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      server.setDaemon(true);
      server.start();
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"DINAMO\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:RM\" baudrate=\"19200\"/></interface>", 3)) {
        Accessory station = session.editor().getQueue().findByName("i");
        // start-up: idle status, version request, system reset
        assertTrue(LocalSession.await(() -> got(system, 1, 0) && got(system, 1, 2) && got(system, 1, 10)));
        // output event: code 0x40 | high bits, low bits; 0x802 = output 3 on -> feedback 3
        system.event(0x40 | 0x802 >> 7, 0x802 & 0x7f);
        assertTrue(LocalSession.await(() -> {
          FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
          TimedValue input = modules == null ? null : modules.getFeedbackById(3);
          return input != null && input.isOn();
        }));
      }
    }
  }
}
