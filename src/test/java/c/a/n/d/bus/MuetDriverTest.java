package c.a.n.d.bus;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import org.junit.Test;
import standin.serial.SerialServer;
import standin.slx.SlxBusDevice;

/** The MUET bus interface (serial) against its stand-in, through the network serial-port client. */
public class MuetDriverTest {

  private static Thread daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
    return t;
  }

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    SlxBusDevice device = new SlxBusDevice(1);
    try (ServerSocket bus = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(bus);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("SLX", "127.0.0.1:" + bus.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"MUET\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:SLX\" baudrate=\"19200\"/></interface>",
          "<decoder protocol=\"BRAREVAN\" steps=\"31\"/>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: power bit read as on, then auto feedback switched on for the bus
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO && device.isAutoFeedback()));
        // loco 3 at step 5, forward: channel 3 holds the speed (direction bit clear)
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.getChannel(0, 3) == 5));
        // the bus reports the power bit (channel 127) cleared
        device.setChannel(0, 127, 0);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
