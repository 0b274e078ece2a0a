package driver.v4;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;
import standin.dsi.DsiServer;

/** The DSI 2 interface (XML lines over TCP) against its stand-in server. */
public class DsiDriverTest {

  @Test
  public void startsReadsBusAndReportsPower() throws Exception {
    DsiServer device = new DsiServer();
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread t = new Thread(() -> {
        try {
          device.serve(server);
        } catch (Exception ignored) { }
      });
      t.setDaemon(true);
      t.start();
      try (LocalSession session = LocalSession.start("<interface type=\"DSI2\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>", 3)) {
        Accessory station = session.editor().getQueue().findByName("i");
        // start-up: version, the system list, power on for the system's power group, its feedback bus
        assertTrue(LocalSession.await(() -> device.received().contains("<Query System=\"1\"><FeedbackBus Bus=\"S88\"/></Query>")));
        assertTrue(device.received().contains("<Query><Version/></Query>")
            && device.received().contains("<Set System=\"1\"><Power>1</Power></Set>"));
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        // the system switches its power off: a Power event
        device.reportPower(false);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
