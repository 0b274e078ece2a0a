package calnevan.protocol;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.loco.command.ReleaseCommand;
import app.signal.BaseController;
import app.signal.LocoUtils;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.calnevan.CalnevanNode;
import standin.serial.SerialServer;

/** The CalneVan interface (serial) against its stand-in root node, through the network serial-port client. */
public class CalnevanDriverTest {

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  private static long count(CalnevanNode device, int... message) {
    return device.received().stream().filter(m -> Arrays.equals(m, message)).count();
  }

  @Test
  public void startsDrivesLocoAndReportsState() throws Exception {
    CalnevanNode device = new CalnevanNode();
    try (ServerSocket node = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(node);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("CV", "127.0.0.1:" + node.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"CALNEVAN\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:CV\" baudrate=\"115200\"/></interface>", "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\">"
          + "<address nr=\"5\" connected=\"both\"/></interface></turnout></accessories>")) {
        Accessory station = session.loco().getInterface();
        // start-up: magic, unique id, then the node is enabled
        assertTrue(LocalSession.await(() -> device.received().stream().anyMatch(m -> m[0] == 0x05)
            && device.received().stream().anyMatch(m -> m[0] == 0x03)));
        // loco 3, step 5: CS_DRIVE address low, high, format, speed only (1), speed
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> device.received().stream()
            .anyMatch(m -> m[0] == 0x64 && m[1] == 3 && m[2] == 0 && m[4] == 1 && (m[5] & 0x7F) > 0)));
        // releasing loco 3: CS_DRIVE address low, high, format, nothing to set (0), as the speed frames
        LocoUtils.reserveRoute(new ReleaseCommand<>(session.loco()));
        assertTrue(LocalSession.await(() -> device.received().stream()
            .anyMatch(m -> m[0] == 0x64 && m[1] == 3 && m[2] == 0 && m[4] == 0)));
        // track power: the start and GO send CS_SET_STATE 3 (go) to the node, STOP sends 0 (off); the model follows
        BaseController editor = (BaseController) session.editor();
        editor.setStatus(TrackState.STOP);
        assertTrue(LocalSession.await(() -> count(device, 0x62, 0) == 1 && station.getOptions() == TrackState.STOP));
        editor.setStatus(TrackState.GO);
        assertTrue(LocalSession.await(() -> count(device, 0x62, 3) == 2 && station.getOptions() == TrackState.GO));
        // turnout 5 (wire address 8 with the accessory offset): branch is operation 0, straight 1, bit 5 active
        Block turnout = session.editor().getBuffer().findByName("W1");
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        assertTrue(LocalSession.await(() -> count(device, 0x65, 8, 0, 0x20, 3) == 1 && turnout.getHead() == SectionSpec.BRANCH_LEFT));
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> count(device, 0x65, 8, 0, 0x21, 3) == 1 && turnout.getHead() == SectionSpec.STRAIGHT));
        // the node reports its track stopped (CS_STATE 1 = stop)
        device.reportState(1);
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
