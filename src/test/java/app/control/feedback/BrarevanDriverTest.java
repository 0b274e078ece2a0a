package app.control.feedback;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import standin.serial.SerialServer;
import standin.sx.SxInterface;

/** The BRAREVAN (SX bus) interface, serial, against its stand-in through the network serial-port client. */
public class BrarevanDriverTest {

  private static void daemon(ServerSocket socket, SxInterface device) {
    Thread t = new Thread(() -> {
      try {
        device.serve(socket);
      } catch (Exception ignored) { }
    });
    t.setDaemon(true);
    t.start();
  }

  @Test
  public void pollsBusDrivesLocoAndReportsPowerOff() throws Exception {
    SxInterface device = new SxInterface(false);
    try (ServerSocket bus = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(bus, device);
      Thread t = new Thread(() -> {
        try {
          new SerialServer(Map.of("SX", "127.0.0.1:" + bus.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      t.setDaemon(true);
      t.start();
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"BRAREVAN\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:SX\" baudrate=\"9600\"/></interface>",
          "<decoder protocol=\"BRAREVAN\" steps=\"31\"/>", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"81\" connected=\"both\"/></interface></turnout></accessories>")) {
        Accessory station = session.loco().getInterface();
        // the polled bus table includes channel 127: power bit set -> GO
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        // switched on the bus side: the bit set (its red output) moves it to the branch, cleared back to straight.
        // This comes before the driver writes the channel: a poll must read back such a write first, or a bus
        // change to the old value goes unseen.
        Block turnout = session.editor().getBuffer().findByName("W1");
        device.setChannel(0, 11, 1);
        assertTrue(LocalSession.await(() -> turnout.getHead() == SectionSpec.BRANCH_LEFT));
        device.setChannel(0, 11, 0);
        assertTrue(LocalSession.await(() -> turnout.getHead() == SectionSpec.STRAIGHT));
        // loco 3 at step 5, forward: channel 3 holds the speed
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.getChannel(0, 3) == 5));
        // turnout 81 (channel 11, bit 0) to its branch sets the bit, and back to straight clears it
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        assertTrue(LocalSession.await(() -> device.getChannel(0, 11) == 1));
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> device.getChannel(0, 11) == 0 && turnout.getHead() == SectionSpec.STRAIGHT));
        // the next poll sees the power bit cleared
        device.setChannel(0, 127, 0);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
