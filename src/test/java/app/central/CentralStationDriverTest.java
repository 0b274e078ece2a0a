package app.central;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.layout.model2.Train;
import app.signal.BaseController;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.cs2.Cs2Station;

/** The CS2 interface (CAN frames over TCP) against its stand-in station. */
public class CentralStationDriverTest {

  /** A received frame with this command (byte 1 without response bit), length and data; the hash is not compared. */
  private static boolean got(Cs2Station device, int command, int... data) {
    return device.received().stream().anyMatch(f -> {
      if (f[1] != (byte) (command << 1) || f[4] != data.length) return false;
      for (int i = 0; i < data.length; i++) if (f[5 + i] != (byte) data[i]) return false;
      return true;
    });
  }

  @Test
  public void startsDrivesLocoAndReportsTrackState() throws Exception {
    try (Cs2Station device = new Cs2Station(0);
         LocalSession session = LocalSession.start("<interface type=\"CS2\" name=\"i\">"
             + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: ping for the devices on the bus, then track power on (system go to every device)
      assertTrue(LocalSession.await(() -> got(device, 0x18) && got(device, 0x00, 0, 0, 0, 0, 1)));
      // speed of DCC loco 3 (id 0xC003), step 5 of 28: (5 - 1) * 37 + 1 = 149
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0x04, 0, 0, 0xc0, 0x03, 0, 149)));
      // contact 7 of device 0 on (event 00 00 00 07 00 01 00 00) reaches feedback 7
      device.setContact(7, true);
      assertTrue(LocalSession.await(() -> {
        FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
        TimedValue input = modules == null ? null : modules.getFeedbackById(7);
        return input != null && input.isOn();
      }));
      // the station reports "go" (system command, sub-command 1)
      device.send(0x00, 0, 0, 0, 0, 1);
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // and "stop"
      device.send(0x00, 0, 0, 0, 0, 0);
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }

  @Test
  public void sendsFunctionAndModelShowsIt() throws Exception {
    try (Cs2Station device = new Cs2Station(0);
         LocalSession session = LocalSession.start("<interface type=\"CS2\" name=\"i\">"
             + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"28\"/><functions><function nr=\"28\" id=\"light.main\""
             + " description=\"Light\" momentary=\"false\" inverted=\"false\"/></functions>", 3)) {
      assertTrue(LocalSession.await(() -> got(device, 0x18)));
      // F28, the last of DCC loco 3 (id 0xC003; the station takes 32), on: function command 0x06, function 28, value 1
      session.loco().setFunction2(28, true);
      assertTrue(LocalSession.await(() -> got(device, 0x06, 0, 0, 0xc0, 0x03, 28, 1)));
      assertTrue(LocalSession.await(() -> session.loco().getFunctions().get(28)));
    }
  }

  /** A loco only the station lists is imported at start from its "loks" stream: it is in the loco list with its functions. */
  @Test
  public void importsStationLoco() throws Exception {
    try (Cs2Station device = new Cs2Station(0)) {
      device.addLoco(0xc005, "BR 218", 1, 0, 7); // DCC 5: light, a function, smoke
      try (LocalSession session = LocalSession.start("<interface type=\"CS2\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>", 3)) {
        assertTrue(LocalSession.await(() -> {
          Train loco = session.editor().getRegistry().findByName("BR 218");
          return loco != null && loco.getAddress() == 5 && loco.getPinTable().size() == 3;
        }));
      }
    }
  }

  /** A contact already on when the session starts is read at start (query id 0, contact 7) and is on in the model. */
  @Test
  public void readsContactOnBeforeStart() throws Exception {
    try (Cs2Station device = new Cs2Station(0)) {
      device.setContact(7, true);
      try (LocalSession session = LocalSession.start("<interface type=\"CS2\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>",
          "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<feedbacks><feedback name=\"F7\"><interface name=\"i\" address=\"7\"/></feedback></feedbacks>")) {
        Accessory station = session.loco().getInterface();
        assertTrue(LocalSession.await(() -> {
          FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
          TimedValue input = modules == null ? null : modules.getFeedbackById(7);
          return got(device, 0x11, 0, 0, 0, 7) && input != null && input.isOn();
        }));
      }
    }
  }

  /** The station reports the track state at start and after a power command; it reaches the model. */
  @Test
  public void reportsTrackStateAtStartAndAfterPowerCommand() throws Exception {
    try (Cs2Station device = new Cs2Station(0);
         LocalSession session = LocalSession.start("<interface type=\"CS2\" name=\"i\">"
             + "<socket host=\"127.0.0.1\" port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // the state reported at start, and the start-up's own track power on
      assertTrue(LocalSession.await(() -> got(device, 0x00, 0, 0, 0, 0, 1) && station.getOptions() == TrackState.GO));
      // system stop to every device (sub-command 0), answered with the new state
      ((BaseController) session.editor()).setStatus(TrackState.STOP);
      assertTrue(LocalSession.await(() -> got(device, 0x00, 0, 0, 0, 0, 0) && station.getOptions() == TrackState.STOP));
    }
  }
}
