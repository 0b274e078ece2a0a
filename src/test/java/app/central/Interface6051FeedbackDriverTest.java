package app.central;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import org.junit.Test;
import standin.m6051.Interface6051;

/**
 * The MARKLIN interface's feedback modules against its stand-in (a class of its own: the network
 * serial-port client takes its server address once per JVM).
 */
public class Interface6051FeedbackDriverTest {

  /** An input set at the interface reaches the model through the driver's feedback poll. */
  @Test
  public void reportsContact() throws Exception {
    try (Interface6051 device = new Interface6051(0); SerialStandIn serial = new SerialStandIn("M", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"MARKLIN\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:M\" baudrate=\"2400\"/></interface>",
             "<decoder protocol=\"MOTOROLA\" type=\"OLD\"/>", 3,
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
