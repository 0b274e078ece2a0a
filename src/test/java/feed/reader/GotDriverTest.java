package feed.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.layout.model2.LocationChain;
import app.layout.model2.Signal3;
import app.station.LocalSession;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import standin.feed.FeedDevice;

/** The position feed (GOT, text lines over TCP) against its stand-in server. */
public class GotDriverTest {

  @Test
  public void reportSetsFeedback() throws Exception {
    FeedDevice device = new FeedDevice();
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread t = new Thread(() -> {
        try {
          device.serve(server);
        } catch (Exception ignored) { }
      });
      t.setDaemon(true);
      t.start();
      try (LocalSession session = LocalSession.start("<interface type=\"GOT\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>", "", 3,
          "<feedbacks><feedback name=\"F1\" type=\"other\"><interface name=\"i\" device=\"default\" address=\"1\"/>"
          + "</feedback></feedbacks>")) {
        Signal3 f1 = session.editor().getResources().findByName("F1");
        assertTrue(!f1.getAspect().isOn());
        // "p,F1,1,3;": F1 by name, occupied by loco 3 (repeated until the driver is connected)
        assertTrue(LocalSession.await(() -> {
          device.report("p", "F1", true, 3);
          return f1.getAspect().isOn();
        }));
        assertEquals(LocationChain.of(3), f1.getDetector());
      }
    }
  }
}
