package app.p50x;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.p50x.P50xDevice;
import standin.serial.SerialServer;

/** The P50X family (serial) against its stand-in station, through the network serial-port client. */
public class P50xDriverTest {

  private static boolean got(P50xDevice device, int... command) {
    byte[] want = new byte[command.length];
    for (int i = 0; i < command.length; i++) want[i] = (byte) command[i];
    return device.received().stream().anyMatch(c -> Arrays.equals(c, want));
  }

  /**
   * The Intellibox; and OPEN_DCC on a second station, in a session opened while the first still runs (a closed
   * session makes the network serial-port client forget its server address for the rest of the JVM).
   */
  @Test
  public void startsDrivesLocoSwitchesTurnoutAndReportsPowerOff() throws Exception {
    try (P50xDevice device = new P50xDevice(0);
         P50xDevice openDcc = new P50xDevice(0);
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread server = new Thread(() -> {
        try {
          new SerialServer(Map.of("IB", "127.0.0.1:" + device.getPort(), "OD", "127.0.0.1:" + openDcc.getPort()))
              .serve(serialServer);
        } catch (Exception ignored) { }
      });
      server.setDaemon(true);
      server.start();
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"INTELLIBOX\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:IB\" baudrate=\"9600\"/></interface>",
          "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
          + "<address nr=\"6\" connected=\"both\"/></interface></turnout></accessories>")) {
        Accessory station = session.loco().getInterface();
        // start-up: mode probe (NOP), version lines
        assertTrue(LocalSession.await(() -> got(device, 0xc4) && got(device, 0xa0)));
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        // loco 3 at step 5 of 28 (speed 22 of 127), forward: LOK 03 00 16 60
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> got(device, 0x80, 0x03, 0x00, 0x16, 0x60)));
        // turnout 6 to its branch and back: TRNT 06 with the red output (bit 7 clear), then the
        // green one (set), bit 6 on
        Block turnout = session.editor().getBuffer().findByName("W1");
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        assertTrue(LocalSession.await(() -> got(device, 0x90, 0x06, 0x40)
            && turnout.getHead() == SectionSpec.BRANCH_LEFT));
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> got(device, 0x90, 0x06, 0xc0)));
        // the station reports power off through its event flags
        device.powerOff();
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));

        // OPEN_DCC: its start-up reads the version line into the device data
        try (LocalSession other = LocalSession.start("<interface type=\"OPEN_DCC\" name=\"i\">"
            + "<serial port=\"@127.0.0.1:OD\" baudrate=\"19200\"/></interface>", 3)) {
          Accessory openDccStation = other.loco().getInterface();
          assertTrue(LocalSession.await(() -> openDccStation.getDeviceData() != null
              && openDccStation.getDeviceData().getName().startsWith("Version=")));
        }
      }
    }
  }
}
