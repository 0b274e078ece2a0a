package app.station.slx;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import standin.serial.SerialServer;
import standin.sx.SxInterface;

/** The RSLX (extended SX) interface (ZS1 runs the same driver), serial, against its stand-in through the network serial-port client. */
public class SlxDriverTest {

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
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    SxInterface device = new SxInterface(true);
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
      try (LocalSession session = LocalSession.start("<interface type=\"RSLX\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:SX\" baudrate=\"9600\"/></interface>",
          "<decoder protocol=\"BRAREVAN\" steps=\"31\"/>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: power channel read as on, then auto feedback switched on
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO && device.isAutoFeedback()));
        // loco 3 at step 5, forward: channel 3 holds the speed
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.getChannel(0, 3) == 5));
        // the station reports the power bit cleared
        device.setChannel(0, 127, 0);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
