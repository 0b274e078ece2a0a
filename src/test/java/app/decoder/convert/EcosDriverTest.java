package app.decoder.convert;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.layout.model2.AccessoryState;
import app.layout.model2.Block;
import app.layout.model2.DeviceType;
import app.layout.model2.FunctionCatalog;
import app.layout.model2.Platform2;
import app.layout.model2.RelayType;
import app.layout.model2.SectionSpec;
import app.station.Accessory;
import app.signal.FeedbackModuleManager;
import app.signal.RelayStateController;
import app.layout.model2.TimedValue;
import app.layout.model2.Train;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.ServerSocket;
import org.junit.Test;
import standin.ecos.EcosDevice;

/** The ECoS interface (text protocol over TCP) against its stand-in station. */
public class EcosDriverTest {

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    EcosDevice device = new EcosDevice();
    try (ServerSocket server = LocalSession.serve(device::serve)) {
      try (LocalSession session = LocalSession.start("<interface type=\"ECOS\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>",
          "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"5\" connected=\"both\"/></interface></turnout></accessories>")) {
        Accessory station = session.loco().getInterface();
        // start-up: station info (software 4.2.0, so the CV object 5 is viewed too), the station's view
        assertTrue(LocalSession.await(() -> device.received().contains("get(1,info)")
            && device.received().contains("request(1,view)") && device.received().contains("request(5,view)")));
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(r -> r.startsWith("set(1000,speedstep[5]"))));
        // switching on its address (the default): turnout W1 to its branch, output 5 red on, then off
        Block turnout = session.editor().getBuffer().findByName("W1");
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        assertTrue(LocalSession.await(() -> device.received().contains("set(11,switch[5r+])")
            && device.received().contains("set(11,switch[5r-])")));
        // and back to straight: output 5 green
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> device.received().contains("set(11,switch[5g+])")
            && device.received().contains("set(11,switch[5g-])")));
        device.report(1, "status[STOP]");
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }

  @Test
  public void reportsContactOfFeedbackModule() throws Exception {
    EcosDevice device = new EcosDevice();
    try (ServerSocket server = LocalSession.serve(device::serve)) {
      try (LocalSession session = LocalSession.start("<interface type=\"ECOS\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // module 100 (16 ports) is the first local module; its view is taken at start
        assertTrue(LocalSession.await(() -> device.received().contains("request(100,view)")));
        device.setContact(2, true);
        assertTrue(LocalSession.await(() -> {
          FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
          TimedValue input = modules == null ? null : modules.getFeedbackById(2);
          return input != null && input.isOn();
        }));
      }
    }
  }

  /** A loco only the station holds is imported at start: it is in the loco list with its address and functions. */
  @Test
  public void importsStationLoco() throws Exception {
    EcosDevice device = new EcosDevice();
    // loco 1001, DCC 5: F0 head light (description 3), F2 horn (7)
    device.report(1001, "manager[10]", "name[\"BR 218\"]", "addr[5]", "protocol[DCC28]", "funcdesc[0,3]", "funcdesc[2,7]");
    try (ServerSocket server = LocalSession.serve(device::serve)) {
      try (LocalSession session = LocalSession.start("<interface type=\"ECOS\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>", 3)) {
        assertTrue(LocalSession.await(() -> {
          Train loco = session.editor().getRegistry().findByName("BR 218");
          return loco != null && loco.getAddress() == 5 && loco.getPinTable().getPin(0) != null
              && loco.getPinTable().getPin(2) != null;
        }));
      }
    }
  }

  /** The CS1 type: the same driver with accessories kept as station objects (mappings). */
  @Test
  public void systemsMapsAccessoryDrivesLocoAndReportsTurnout() throws Exception {
    EcosDevice device = new EcosDevice();
    try (ServerSocket server = LocalSession.serve(device::serve)) {
      try (LocalSession session = LocalSession.start("<interface type=\"SYSTEMS\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>",
          "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"5\" connected=\"both\"/></interface></turnout></accessories>")) {
        // start-up: the turnout, unknown to the station, is created there (object 20000) and named;
        // its plain address (5, green) goes without addrext
        assertTrue(LocalSession.await(() -> device.received().contains("create(11,append)")
            && device.received().contains("set(20000,protocol[MM])")
            && device.received().stream().anyMatch(r -> r.startsWith("set(20000,name1[\"W1\"]"))
            && device.received().contains("request(20000,view)")));
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(r -> r.startsWith("set(1000,speedstep[5]"))));
        // the station switches object 20000 to state 1 (branch) and ends switching
        Block turnout = session.editor().getBuffer().findByName("W1");
        device.report(20000, "state[1]", "switching[0]");
        assertTrue(LocalSession.await(() -> turnout.getHead() == SectionSpec.BRANCH_LEFT));
        // switched from the model: the object is taken under control and set to state 0 (straight),
        // which it reports with its switching done
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> device.received().contains("request(20000,control,force)")
            && device.received().contains("set(20000,state[0])") && turnout.getHead() == SectionSpec.STRAIGHT));
      }
    }
  }

  /** A station accessory whose name was written in parts (splitName) is matched to the project's by that name. */
  @Test
  public void systemsMatchesStationAccessoryByItsName() throws Exception {
    EcosDevice device = new EcosDevice();
    // "MAIN_SIGNAL1" as it was written: name1 cut at the underscore, name2 full, name3 the rest
    device.report(20000, "manager[11]", "name1[\"MAIN\"]", "name2[\"SIGNAL\"]", "name3[\"1\"]");
    try (ServerSocket server = LocalSession.serve(device::serve)) {
      try (LocalSession session = LocalSession.start("<interface type=\"SYSTEMS\" name=\"i\">"
          + "<socket host=\"127.0.0.1\" port=\"" + server.getLocalPort() + "\"/></interface>",
          "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<accessories><turnout name=\"MAIN_SIGNAL1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"5\" connected=\"both\"/></interface></turnout></accessories>")) {
        assertTrue(LocalSession.await(() -> session.loco().getInterface().getOptions() == TrackState.GO));
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(r -> r.startsWith("set(1000,speedstep[5]"))));
        // neither created again on the station nor taken in as another accessory
        assertFalse(device.received().contains("create(11,append)"));
        assertNull(session.editor().getBuffer().findByName("MAIN_SIGNAL_1"));
      }
    }
  }

  /** The symbol written for an on/off relay (16) makes a relay again when the station's accessory is taken in. */
  @Test
  public void relaySymbolReadsBackAsRelay() {
    Block relay = new RelayStateController("R1", "", AccessoryState.INACTIVE, RelayType.ON_OFF);
    assertSame(DeviceType.RELAY, TypeMappings.getObjectKind(TypeMappings.getAccessorySymbol(relay)));
  }

  /** The function codes written to the station (funcsymbol) read back as the same function. */
  @Test
  public void functionSymbolsReadBackAsTheirFunction() {
    FunctionCatalog catalog = FunctionCatalog.getLocomotiveCatalog();
    for (String name : new String[] {"sound.3", "sound.4", "sound.whistle.short"}) {
      Platform2 function = catalog.find(name);
      assertSame(function, TypeMappings.functionFromSymbol(TypeMappings.getFunctionSymbol(function), catalog));
    }
  }
}
