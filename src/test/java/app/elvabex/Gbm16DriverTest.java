package app.elvabex;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import org.junit.Test;
import standin.gbm16.Gbm16Module;

/** The GBM16XN occupancy module (BL_GBM16XN, serial) against its stand-in, through the network serial-port client. */
public class Gbm16DriverTest {

  private static TimedValue input1(LocalSession session, Accessory station) {
    FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
    return modules == null ? null : modules.getFeedbackById(1);
  }

  @Test
  public void startsAndReportsOccupancy() throws Exception {
    try (Gbm16Module device = new Gbm16Module(0);
         SerialStandIn serial = new SerialStandIn("GBM", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"BL_GBM16XN\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:GBM\" baudrate=\"115200\"/></interface>", 3)) {
      Accessory station = session.editor().getQueue().findByName("i");
      // start-up: identify, read limits, set the slow update, fast status
      assertTrue(LocalSession.await(() -> device.received().containsAll(java.util.List.of(0x01, 0x0d, 0x0c, 0x10))));
      // the identity (product, vendor, serial) reaches the interface's device data
      assertTrue(LocalSession.await(() -> station.getDeviceData().getName().startsWith("Stand-in, GBM16XN")));
      // the start-up's fast status has set the inputs (all free)
      assertTrue(LocalSession.await(() -> input1(session, station) != null));
      // section 1 occupied
      device.setOccupancy(0x0001);
      assertTrue(LocalSession.await(() -> input1(session, station).isOn()));
    }
  }
}
