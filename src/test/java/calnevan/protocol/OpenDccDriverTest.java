package calnevan.protocol;

import static org.junit.Assert.assertTrue;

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

/** The OPEN_DCC (P50X, serial) interface against its stand-in station, through the network serial-port client. */
public class OpenDccDriverTest {

  private static boolean got(P50xDevice device, int... command) {
    byte[] want = new byte[command.length];
    for (int i = 0; i < command.length; i++) want[i] = (byte) command[i];
    return device.received().stream().anyMatch(c -> Arrays.equals(c, want));
  }

  @Test
  public void startsDrivesLocoAndReportsPowerOff() throws Exception {
    try (P50xDevice device = new P50xDevice(0);
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      Thread server = new Thread(() -> {
        try {
          new SerialServer(Map.of("IB", "127.0.0.1:" + device.getPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      server.setDaemon(true);
      server.start();
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"OPEN_DCC\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:IB\" baudrate=\"19200\"/></interface>", 3)) {
        Accessory station = session.loco().getInterface();
        // start-up: mode probe (NOP), version line read into the device data
        assertTrue(LocalSession.await(() -> got(device, 0xc4) && got(device, 0xa0)
            && station.getDeviceData() != null && station.getDeviceData().getName().startsWith("Version=")));
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
        // loco 3 at step 5 of 28 (speed 22 of 127), forward: LOK 03 00 16 60
        session.loco().setSpeedStep(5);
        assertTrue(LocalSession.await(() -> got(device, 0x80, 0x03, 0x00, 0x16, 0x60)));
        // the station reports power off through its event flags
        device.powerOff();
        assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.STOP));
      }
    }
  }
}
