package app.control.accessory;

import static app.control.accessory.LodiS88DriverTest.got;
import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.Booster;
import app.layout.model2.BoosterState;
import app.layout.model2.SectionSpec;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import org.junit.Test;
import standin.lodi.LodiDevice;

/** The LoDi-Rektor (LODI_RE, UDP) against its stand-in. */
public class LodiRektorDriverTest {

  @Test
  public void startsDrivesLocoAndReportsBoostersOff() throws Exception {
    try (LodiDevice device = new LodiDevice(0, 3);
         LocalSession session = LocalSession.start("<interface type=\"LODI_RE\" name=\"i\">"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: info, protocol DCC, modules, watchdog, all boosters on -> GO
      assertTrue(LocalSession.await(() -> got(device, 0x0f) && got(device, 0xce, 1) && got(device, 0xa0)
          && got(device, 0x9a, 1) && got(device, 0x90, 255, 1, 1) && station.getOptions() == TrackState.GO));
      // loco 3 (DCC, 28 steps) at step 5, forward: SPEED_VEHICLE mode 0x31, address 3 0, bit 7, step
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0xc1, 0x31, 3, 0, 0x80, 5)));
      // a handset drives the loco to step 9: the device's speed event reaches the model
      device.event(0xc1, 0x31, 3, 0, 0x80, 9);
      assertTrue(LocalSession.await(() -> session.loco().getDecoderStep() == 9));
      // a handset switches F21 of the loco on: FUNCTION_VEHICLE event, DCC group 133 (F21 to F28)
      device.event(0xc2, 0x31, 3, 0, 133, 1);
      assertTrue(LocalSession.await(() -> session.loco().getFunctions().get(21)));
      // the device reports all boosters switched off (module 255, both outputs 0) -> STOP
      device.event(0x90, 255, 0, 0);
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
    }
  }

  @Test
  public void turnoutSwitchedThereAndBackSendsTwoCommands() throws Exception {
    try (LodiDevice device = new LodiDevice(0, 3);
         LocalSession session = LocalSession.start("<interface type=\"LODI_RE\" name=\"i\">"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
             "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
             + "<address nr=\"6\" connected=\"both\"/></interface></turnout></accessories>")) {
      assertTrue(LocalSession.await(() -> session.loco().getInterface().getOptions() == TrackState.GO));
      // turnout 6 to its branch and back: accessory command C4, on (bit 3) with the red output
      // (bit 0 clear), then the green one
      Block turnout = session.editor().getBuffer().findByName("W1");
      turnout.switchToState(SectionSpec.BRANCH_LEFT);
      assertTrue(LocalSession.await(() -> got(device, 0xc4, 1, 9, 0, 0x88)
          && turnout.getHead() == SectionSpec.BRANCH_LEFT));
      turnout.switchToState(SectionSpec.STRAIGHT);
      assertTrue(LocalSession.await(() -> got(device, 0xc4, 1, 9, 0, 0x89)));
    }
  }

  @Test
  public void boosterStatusReachesTheBoosterAtItsOutput() throws Exception {
    try (LodiDevice device = new LodiDevice(0, 3);
         LocalSession session = LocalSession.start("<interface type=\"LODI_RE\" name=\"i\">"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
             "<boosters><booster name=\"BO2\" type=\"other\"><interface name=\"i\" address=\"2\"/></booster></boosters>")) {
      assertTrue(LocalSession.await(() -> session.loco().getInterface().getOptions() == TrackState.GO));
      // BOOSTER_STATUS event: one record, module 1, primary (output 1) off, secondary (output 2) alarm
      device.event(0x91, 1, 1, 0, 2);
      Booster booster = session.editor().getMonitor().findByName("BO2");
      assertTrue(LocalSession.await(() -> booster.getState() == BoosterState.ALARM));
    }
  }
}
