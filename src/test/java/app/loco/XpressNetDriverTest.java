package app.loco;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.xpressnet.XpressNetDevice;

/** The XpressNet LAN interface (LENZ_IP) against its stand-in station. */
public class XpressNetDriverTest {

  private static boolean got(XpressNetDevice device, int... frame) {
    byte[] want = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) want[i] = (byte) frame[i];
    return device.received().stream().anyMatch(f -> Arrays.equals(f, want));
  }

  @Test
  public void startsDrivesLocoSwitchesTurnoutAndReportsTrackState() throws Exception {
    try (XpressNetDevice device = new XpressNetDevice(0, true);
         LocalSession session = LocalSession.start("<interface type=\"LENZ_IP\" name=\"i\">"
             + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
             "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
             + "<address nr=\"6\" connected=\"both\"/></interface></turnout></accessories>")) {
      Accessory station = session.loco().getInterface();
      // start-up: station version, interface version
      assertTrue(LocalSession.await(() -> got(device, 0x21, 0x21) && got(device, 0xf0)));
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // loco 3, 28 steps, forward, step 5: E4 12 00 03 R|04
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0xe4, 0x12, 0x00, 0x03, 0x84)));
      // turnout 6 (group 1, pair 1) to its branch and back: 52 01 with output bit 0 clear (red),
      // then set (green), on (the serial LENZ interface shares this accessory code)
      Block turnout = session.editor().getBuffer().findByName("W1");
      turnout.switchToState(SectionSpec.BRANCH_LEFT);
      assertTrue(LocalSession.await(() -> got(device, 0x52, 0x01, 0x0a)
          && turnout.getHead() == SectionSpec.BRANCH_LEFT));
      turnout.switchToState(SectionSpec.STRAIGHT);
      assertTrue(LocalSession.await(() -> got(device, 0x52, 0x01, 0x0b)));
      // the station reports track power off
      device.send(0x61, 0x00);
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }

  /** An input already on at start is read by the start-up poll of the project's feedback module (42 00 80, 42 00 81). */
  @Test
  public void readsContactOnAtStart() throws Exception {
    try (XpressNetDevice device = new XpressNetDevice(0, true)) {
      device.setContact(1, 6, true);
      try (LocalSession session = LocalSession.start("<interface type=\"LENZ_IP\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>", "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<feedbacks><feedback name=\"F6\"><interface name=\"i\" address=\"6\"/></feedback></feedbacks>")) {
        Accessory station = session.loco().getInterface();
        assertTrue(LocalSession.await(() -> {
          FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
          TimedValue input = modules == null ? null : modules.getFeedbackById(6);
          return input != null && input.isOn();
        }));
      }
    }
  }

  /** An input of a feedback module set at the station reaches the model (the station's broadcast). */
  @Test
  public void reportsContact() throws Exception {
    try (XpressNetDevice device = new XpressNetDevice(0, true);
         LocalSession session = LocalSession.start("<interface type=\"LENZ_IP\" name=\"i\">"
             + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      device.setContact(1, 6, true);
      assertTrue(LocalSession.await(() -> {
        FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
        TimedValue input = modules == null ? null : modules.getFeedbackById(6);
        return input != null && input.isOn();
      }));
    }
  }
}
