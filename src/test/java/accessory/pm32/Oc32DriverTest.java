package accessory.pm32;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.station.LocalSession;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.oc32.Oc32Bus;
import standin.serial.SerialServer;

/**
 * The OC32 module bus (serial, polled) against its stand-in, through the network serial-port client.
 * The serial element's timeout is the module poll interval (2000 ms by default).
 */
public class Oc32DriverTest {

  private static boolean got(Oc32Bus bus, int... prefix) {
    return bus.received().stream().anyMatch(d -> d.length >= prefix.length
        && Arrays.equals(Arrays.copyOf(d, prefix.length), prefix));
  }

  @Test
  public void startsSwitchesOutputAndReportsInput() throws Exception {
    try (Oc32Bus bus = new Oc32Bus(0, 1);
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread server = new Thread(() -> {
        try {
          new SerialServer(Map.of("OC", "127.0.0.1:" + bus.getPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      server.setDaemon(true);
      server.start();
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"OC32\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:OC\" baudrate=\"38400\" timeout=\"100\"/></interface>", "", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"om32\">"
          + "<address nr=\"5\" connected=\"both\"/></interface></turnout></accessories>"
          + "<feedbacks><feedback name=\"F3\"><id>C3200000095:2</id><interface name=\"i\"/></feedback></feedbacks>")) {
        Block turnout = session.editor().getBuffer().findByName("W1");
        // start-up: module 0 found by polling, then asked for ID, DCC address, hardware and version
        assertTrue(LocalSession.await(() -> got(bus, 0x70, 0x0A) && got(bus, 0x70, 0x04) && got(bus, 0x70, 0x01)
            && got(bus, 0x70, 0x00)));
        // the turnout's branch (address 5: module 0, its second output 5) goes out at the module's next poll: 00 PULSE_HIGH 5
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        assertTrue(LocalSession.await(() -> got(bus, 0, Om32Level.PULSE_HIGH.getCode(), 5)));
        // and back to straight: the first output 4, pulse high
        assertTrue(LocalSession.await(() -> turnout.getHead() == SectionSpec.BRANCH_LEFT));
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> got(bus, 0, Om32Level.PULSE_HIGH.getCode(), 4)));
        // input pin 2 of module 0 goes on: aspect event -> the project's feedback with that input's id (OC32 module 0, type INPUT, pin 2)
        bus.input(0, 2, true);
        Signal3 feedback = session.editor().getResources().findByName("F3");
        assertTrue(LocalSession.await(() -> {
          TimedValue input = feedback.getAspect();
          return input != null && input.isOn();
        }));
      }
    }
  }
}
