package app.nce.link;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import org.junit.Test;
import standin.nce.NceStation;

/**
 * The NCE station's AIU inputs against its stand-in (a class of its own: the network serial-port
 * client takes its server address once per JVM).
 */
public class NceFeedbackDriverTest {

  /** An AIU input set at the station reaches the model through the driver's polls of the AIUs its contacts are on. */
  @Test
  public void reportsContact() throws Exception {
    try (NceStation device = new NceStation(0); SerialStandIn serial = new SerialStandIn("NCE", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"NCE\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:NCE\" baudrate=\"9600\"/><feedback interval=\"100\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
             "<feedbacks><feedback name=\"F2\"><interface name=\"i\" address=\"2\"/></feedback></feedbacks>")) {
      Accessory station = session.loco().getInterface();
      device.setContact(1, 2, true);
      assertTrue(LocalSession.await(() -> {
        FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
        TimedValue input = modules == null ? null : modules.getFeedbackById(2);
        return input != null && input.isOn();
      }));
    }
  }
}
