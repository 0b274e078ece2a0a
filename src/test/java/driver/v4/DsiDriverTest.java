package driver.v4;

import static org.junit.Assert.assertTrue;

import app.layout.model2.SectionSpec;
import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.ServerSocket;
import org.junit.Test;
import standin.dsi.DsiServer;

/** The DSI 2 interface (XML lines over TCP) against its stand-in server. */
public class DsiDriverTest {

  private static boolean isOn(LocalSession session, Accessory station, int id) {
    FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
    TimedValue input = modules == null ? null : modules.getFeedbackById(id);
    return input != null && input.isOn();
  }

  @Test
  public void readsBusAndReportsInputAndPower() throws Exception {
    DsiServer device = new DsiServer();
    try (ServerSocket server = LocalSession.serve(device::serve)) {
      device.setInput(2, true);
      try (LocalSession session = LocalSession.start("<interface type=\"DSI2\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>",
          "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"5\" connected=\"both\"/></interface></turnout></accessories>")) {
        Accessory station = session.editor().getQueue().findByName("i");
        // start-up: version, the system list, power on for the power group, then the feedback
        // bus read with input 2 on
        assertTrue(LocalSession.await(() -> isOn(session, station, 2) && station.getOptions() == TrackState.GO));
        assertTrue(device.received().contains("<Query><Version/></Query>")
            && device.received().contains("<Set System=\"1\"><Power>1</Power></Set>"));
        // the system lists Control and Switch: loco 3 to step 5, turnout W1 to its branch (port 0 on, then off)
        session.loco().setSpeedStep(5);
        session.editor().getBuffer().findByName("W1").switchToState(SectionSpec.BRANCH_LEFT);
        assertTrue(LocalSession.await(() -> device.received().contains(
            "<Set System=\"1\"><Loco Address=\"3\" Protocol=\"D1\"><Speed Direction=\"forwards\">5</Speed></Loco></Set>")
            && device.received().contains("<Set System=\"1\"><Decoder Address=\"5\" Protocol=\"M\" Port=\"0\">0</Decoder></Set>")));
        // input 3 goes on and the power goes off: Event lines
        device.setInput(3, true);
        device.reportPower(false);
        assertTrue(LocalSession.await(() -> isOn(session, station, 3) && station.getOptions() == TrackState.STOP));
      }
    }
  }
}
