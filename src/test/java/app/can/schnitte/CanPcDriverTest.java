package app.can.schnitte;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import org.junit.Test;
import standin.cdb.CanPcInterface;

/** The CAN-PC feedback interface (CDB_PC, serial) against its stand-in, through the network serial-port client. */
public class CanPcDriverTest {

  @Test
  public void startsAndReportsInputs() throws Exception {
    try (CanPcInterface device = new CanPcInterface(0, 2);
         SerialStandIn serial = new SerialStandIn("CDB", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"CDB_PC\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:CDB\" baudrate=\"9600\"/></interface>", 3)) {
      Accessory station = session.editor().getQueue().findByName("i");
      // start-up: register, version, config
      assertTrue(LocalSession.await(() -> device.received().containsAll(java.util.List.of("w", "v", "s"))));
      assertTrue(LocalSession.await(() -> station.getDeviceData().getName().contains("stand-in 1.0")));
      // input 1 of module 1 goes high: 'i' 01 01 00 01
      device.setInputs(1, 0x0001);
      // The feedback module manager can still be null before the first inputs arrive, so null
      // counts as "not yet" rather than failing.
      assertTrue(LocalSession.await(() -> {
        FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
        TimedValue input = modules == null ? null : modules.getFeedbackById(1);
        return input != null && input.isOn();
      }));
    }
  }
}
