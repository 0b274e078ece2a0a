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

/** The SX bus interface (MUET type, serial) against its stand-in, through the network serial-port client. */
public class BusControllerTest {

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    SlxBusDevice device = new SlxBusDevice(2);
    try (ServerSocket bus = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(bus);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("SX", "127.0.0.1:" + bus.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"MUET\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:SX\" baudrate=\"19200\"/></interface>",
          "<decoder protocol=\"BRAREVAN\" steps=\"31\"/>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: automatic feedback switched on, the power bit (channel 127) read as on
        assertTrue(LocalSession.await(() -> device.isAutoFeedback() && station.getOptions() == TrackState.GO));
        // SX loco 3: channel 3 carries the speed in its low five bits
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> (device.getChannel(0, 3) & 0x1F) == 5));
        // the bus's power goes off (channel 127 cleared), reported by automatic feedback
        device.setChannel(0, 127, 0);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
