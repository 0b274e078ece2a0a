package app.loco;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.z21.Z21Station;

/** The Z21 interface (UDP) against its stand-in station. */
public class Z21DriverTest {

  private static boolean got(Z21Station station, int... frame) {
    byte[] want = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) want[i] = (byte) frame[i];
    return station.received().stream().anyMatch(f -> Arrays.equals(f, want));
  }

  @Test
  public void startsDrivesLocoAndReportsTrackState() throws Exception {
    try (Z21Station device = new Z21Station(0);
         LocalSession session = LocalSession.start("<interface type=\"Z21\" name=\"i\">"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: serial number, firmware version, track power on
      assertTrue(LocalSession.await(() -> got(device, 0x10, 0x00) && got(device, 0x40, 0x00, 0xf1, 0x0a, 0xfb)));
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // LAN_X set loco drive: E4 12 (28 steps) 00 03, forward | step 5 (04), XOR
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0x40, 0x00, 0xe4, 0x12, 0x00, 0x03, 0x84, 0x71)));
      // the station broadcasts track power off
      device.send(0x40, 0x61, 0x00);
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }

  /** An R-bus input set at the station reaches the model. */
  @Test
  public void reportsContact() throws Exception {
    try (Z21Station device = new Z21Station(0);
         LocalSession session = LocalSession.start("<interface type=\"Z21\" name=\"i\">"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // the driver asks for R-bus broadcasts (flags 01090003) once it is running
      assertTrue(LocalSession.await(() -> got(device, 0x50, 0x00, 0x03, 0x00, 0x09, 0x01)));
      device.setContact(1, 2, true);
      assertTrue(LocalSession.await(() -> {
        FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
        TimedValue input = modules == null ? null : modules.getFeedbackById(2);
        return input != null && input.isOn();
      }));
    }
  }
}
