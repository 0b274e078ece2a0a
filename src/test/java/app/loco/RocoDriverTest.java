package app.loco;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import org.junit.Test;
import standin.xpressnet.XpressNetDevice;

/**
 * The ROCO interface (serial; a timeout byte before each request, a result byte before each
 * answer) against the XpressNet stand-in in its ROCO framing, through the stand-in serial server.
 */
public class RocoDriverTest {

  @Test
  public void startsAndReportsContact() throws Exception {
    try (XpressNetDevice device = new XpressNetDevice(0, false, true);
         SerialStandIn serial = new SerialStandIn("ROCO", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"ROCO\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:ROCO\" baudrate=\"19200\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // input 2 of module 7 (the second feedback event range, from module 6): feedback 98
      device.setContact(7, 2, true);
      assertTrue(LocalSession.await(() -> {
        FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
        TimedValue input = modules == null ? null : modules.getFeedbackById(98);
        return input != null && input.isOn();
      }));
    }
  }
}
