package app.cache2;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import org.junit.Test;
import standin.ucon.UconS88Master;

/** The uCon S88 master (UCON_S88, UDP) against its stand-in. */
public class UconS88DriverTest {

  private static boolean got(UconS88Master device, int op) {
    return device.received().stream().anyMatch(p -> (p[0] & 0xff) == op);
  }

  private static TimedValue input1(LocalSession session, Accessory station) {
    FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
    return modules == null ? null : modules.getFeedbackById(1);
  }

  @Test
  public void startsAndReportsInputs() throws Exception {
    try (UconS88Master device = new UconS88Master(0);
         LocalSession session = LocalSession.start("<interface type=\"UCON_S88\" name=\"i\">"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.editor().getQueue().findByName("i");
      // start-up: version, module configuration, listen, all feedbacks
      assertTrue(LocalSession.await(() -> got(device, 0x0f) && got(device, 0x32) && got(device, 0x00) && got(device, 0x30)));
      assertTrue(LocalSession.await(() -> "2.1.0".equals(station.getDeviceData().getName())));
      // the start-up's full read has set the inputs (all off)
      assertTrue(LocalSession.await(() -> input1(session, station) != null));
      // input 1 of module 1 goes high
      device.setInput(1, 1, true);
      assertTrue(LocalSession.await(() -> input1(session, station).isOn()));
      // an event lost on the way (counter gap): the driver reads all feedbacks again
      device.loseEvent();
      device.setInput(1, 2, true);
      assertTrue(LocalSession.await(() -> device.received().stream().filter(p -> (p[0] & 0xff) == 0x30).count() == 2));
    }
  }
}
