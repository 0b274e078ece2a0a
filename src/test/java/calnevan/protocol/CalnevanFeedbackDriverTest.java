package calnevan.protocol;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.station.LocalSession;
import app.station.SerialStandIn;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import standin.calnevan.CalnevanNode;

/**
 * The CalneVan node's occupancy ports against its stand-in (a class of its own: the network
 * serial-port client takes its server address once per JVM).
 */
public class CalnevanFeedbackDriverTest {

  /**
   * Ports occupied at the node reach their feedbacks (node id, type FEEDBACK, ":" port above 0)
   * through the range read at start.
   */
  @Test
  public void readsOccupiedPort() throws Exception {
    CalnevanNode device = new CalnevanNode();
    device.setContact(0, true);
    device.setContact(3, true);
    try (ServerSocket node = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         SerialStandIn serial = new SerialStandIn("CV", node.getLocalPort())) {
      Thread t = new Thread(() -> {
        try {
          device.serve(node);
        } catch (Exception ignored) { }
      });
      t.setDaemon(true);
      t.start();
      try (LocalSession session = LocalSession.start("<interface type=\"CALNEVAN\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:CV\" baudrate=\"115200\"/></interface>", "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<feedbacks><feedback name=\"F1\"><id>341200780D005094</id></feedback>"
          + "<feedback name=\"F4\"><id>341200780D005094:3</id></feedback></feedbacks>")) {
        Signal3 feedback = session.editor().getResources().findByName("F1");
        Signal3 port3 = session.editor().getResources().findByName("F4");
        assertTrue(LocalSession.await(() -> {
          TimedValue aspect = feedback.getAspect();
          TimedValue aspect3 = port3.getAspect();
          return aspect != null && aspect.isOn() && aspect3 != null && aspect3.isOn();
        }));
      }
    }
  }
}
