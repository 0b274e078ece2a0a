package feed.reader;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Signal3;
import app.layout.model2.TimedValue;
import app.station.LocalSession;
import java.net.ServerSocket;
import org.junit.Test;
import standin.feed.FeedDevice;

/** The position-feedback interface (GOT type, text lines over TCP) against its stand-in server. */
public class FeedSensorTest {

  @Test
  public void reportsFeedbackByName() throws Exception {
    FeedDevice device = new FeedDevice();
    try (ServerSocket server = LocalSession.serve(device::serve)) {
      try (LocalSession session = LocalSession.start("<interface type=\"GOT\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>", "", 3,
          "<feedbacks><feedback name=\"F1\"/></feedbacks>")) {
        Signal3 feedback = session.editor().getResources().findByName("F1");
        // the server names feedback F1 as occupied: "place,F1,1,0;"
        assertTrue(LocalSession.await(() -> {
          // Sent inside the polled condition, so it repeats until the aspect turns on, covering
          // reports made before the driver is listening.
          device.report("P1", "F1", true, 0);
          TimedValue aspect = feedback.getAspect();
          return aspect != null && aspect.isOn();
        }));
      }
    }
  }
}
