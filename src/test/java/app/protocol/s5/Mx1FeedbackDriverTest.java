package app.protocol.s5;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import standin.mx1.Mx1Station;

/**
 * The MX1's feedback inputs against its stand-in (a class of its own: the network serial-port
 * client takes its server address once per JVM).
 */
public class Mx1FeedbackDriverTest {

  /** An input of an MX9 module set at the station reaches the model through the module's event. */
  @Test
  public void reportsContact() throws Exception {
    Mx1Station device = new Mx1Station();
    try (ServerSocket mx1 = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         SerialStandIn serial = new SerialStandIn("MX1", mx1.getLocalPort())) {
      Thread t = new Thread(() -> {
        try {
          device.serve(mx1);
        } catch (Exception ignored) { }
      });
      t.setDaemon(true);
      t.start();
      try (LocalSession session = LocalSession.start("<interface type=\"MX1\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:MX1\" baudrate=\"9600\"/></interface>", "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<feedbacks><feedback name=\"F1\"><interface name=\"i\" address=\"1\"/></feedback></feedbacks>")) {
        Accessory station = session.loco().getInterface();
        // the module's view is switched on (MX9 module 1, view on) before the contact is set
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO && device.received().stream()
            .anyMatch(m -> (m[1] & 0x4F) == 2 && m[2] == 1 && m[3] == 1)));
        device.setContact(1, 2, true);
        assertTrue(LocalSession.await(() -> {
          FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
          TimedValue input = modules == null ? null : modules.getFeedbackById(3);
          return input != null && input.isOn();
        }));
      }
    }
  }
}
