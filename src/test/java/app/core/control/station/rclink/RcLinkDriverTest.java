package app.core.control.station.rclink;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import org.junit.Test;
import standin.rclink.RcLinkDevice;

/** The RailCom detector link (RC_LINK, serial) against its stand-in, through the network serial-port client. */
public class RcLinkDriverTest {

  /**
   * Returns null while the interface has no feedback module manager yet, so callers must check for
   * null before calling isOn.
   */
  private static TimedValue input1(LocalSession session, Accessory station) {
    FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
    return modules == null ? null : modules.getFeedbackById(1);
  }

  @Test
  public void startsAndReportsDetector() throws Exception {
    try (RcLinkDevice device = new RcLinkDevice(0);
         SerialStandIn serial = new SerialStandIn("RC", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"RC_LINK\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:RC\" baudrate=\"19200\"/></interface>", 3)) {
      Accessory station = session.editor().getQueue().findByName("i");
      // start-up: version request, then reporting on
      assertTrue(LocalSession.await(() -> device.received().containsAll(java.util.List.of(0x60, 0x20))));
      assertTrue(LocalSession.await(
          () -> "Software=2.3, Hardware=1.0, Serial=1234".equals(station.getDeviceData().getName())));
      // detector 1 sees loco 3
      device.detect(1, 3);
      assertTrue(LocalSession.await(() -> input1(session, station) != null && input1(session, station).isOn()));
      // status 0: the detector is free again
      device.detect(1, 0);
      // No null check is needed here, because the previous await already proved input 1 exists.
      assertTrue(LocalSession.await(() -> !input1(session, station).isOn()));
    }
  }
}
