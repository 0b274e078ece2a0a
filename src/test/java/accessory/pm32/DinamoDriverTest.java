package accessory.pm32;

import static org.junit.Assert.assertTrue;

import app.layout.model2.AccessoryState;
import app.layout.model2.AddressChain;
import app.layout.model2.Block;
import app.layout.model2.BoosterState;
import app.layout.model2.SectionSpec;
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
          + "<serial port=\"@127.0.0.1:RM\" baudrate=\"19200\"/></interface>", "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"5\" connected=\"both\"/></interface></turnout>"
          + "<relay name=\"R1\" type=\"on_off\" state=\"inactive\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"6\" connected=\"both\"/></interface></relay>"
          + "<relay name=\"R2\" type=\"on_off\" state=\"active\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"7\" connected=\"both\"/></interface></relay></accessories>"
          + "<blocks><block name=\"B1\" direction=\"both\"><interface name=\"i\" address=\"1\"/><relay name=\"R1\"/></block>"
          + "<block name=\"B2\" direction=\"both\"><interface name=\"i\" address=\"2\"/><relay name=\"R2\"/></block></blocks>")) {
        Accessory station = session.editor().getQueue().findByName("i");
        // start-up: idle status, version request, system reset
        assertTrue(LocalSession.await(() -> got(system, 1, 0) && got(system, 1, 2) && got(system, 1, 10)));
        // output event: code 0x40 | high bits, low bits; 0x802 = output 3 on -> feedback 3
        system.event(0x40 | 0x802 >> 7, 0x802 & 0x7f);
        // turnout 5 (a PM32 output): the output word 4 | 2048, with 512 for branch, in two 7-bit parts, and the time
        Block turnout = session.editor().getBuffer().findByName("W1");
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        // the system reports the output it set (an accessory event of the same word): the position follows
        assertTrue(LocalSession.await(() -> got(system, 20, 4, 15) && turnout.getHead() == SectionSpec.BRANCH_LEFT));
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> got(system, 16, 4, 15) && turnout.getHead() == SectionSpec.STRAIGHT));
        assertTrue(LocalSession.await(() -> {
          FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
          TimedValue input = modules == null ? null : modules.getFeedbackById(3);
          return input != null && input.isOn();
        }));
        // block alarm event: code 48 | high bits, low bits; 0x100 = alarm on block address 0 + 1 -> B1
        system.event(48 | 0x100 >> 7, 0x100 & 0x7f);
        assertTrue(LocalSession.await(() -> session.editor().getFilterSet().findByName("B1").getStatus() == BoosterState.ALARM));
        // R2 starts on (7 red); the user gives B1 B2's address 2, so R1 on (6 red) first turns R2 off (7 green)
        assertTrue(LocalSession.await(() -> got(system, 20, 6, 15)));
        session.editor().getFilterSet().findByName("B1").setAddress(AddressChain.ofCached(2));
        session.editor().getBuffer().findByName("R1").switchToState(AccessoryState.ACTIVE);
        assertTrue(LocalSession.await(() -> got(system, 16, 6, 15) && got(system, 20, 5, 15)));
      }
    }
  }
}
