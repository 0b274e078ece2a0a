package app.p50x;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import org.junit.Test;
import standin.p50x.P50xDevice;

/**
 * The Intellibox's sensor state against its stand-in station (a class of its own: the network
 * serial-port client takes its server address once per JVM).
 */
public class P50xFeedbackDriverTest {

  /** A contact set at the station reaches the model through the event flags and the sensor events. */
  @Test
  public void reportsContact() throws Exception {
    try (P50xDevice device = new P50xDevice(0); SerialStandIn serial = new SerialStandIn("IB", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"INTELLIBOX\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:IB\" baudrate=\"9600\"/><s88-modules left=\"1\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      device.setContact(1, 2, true);
      assertTrue(LocalSession.await(() -> {
        FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
        TimedValue input = modules == null ? null : modules.getFeedbackById(2);
        return input != null && input.isOn();
      }));
    }
  }
}
