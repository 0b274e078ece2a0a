package app.zalsara;

import static org.junit.Assert.assertTrue;

import app.station.Accessory;
import app.station.DuplexStream;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.net.InetAddress;
import java.net.Socket;
import org.junit.Test;
import standin.zalsara.ZalsaRaStation;

/** The ZALSARA DCC packet generator (serial) against its stand-in, through the network serial-port client. */
public class ZalsaRaDriverTest {

  @Test
  public void startsReportsVersionAndSendsLocoPacket() throws Exception {
    try (ZalsaRaStation device = new ZalsaRaStation(0);
         SerialStandIn serial = new SerialStandIn("ZR", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"ZALSARA\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:ZR\" baudrate=\"9600\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: version request, interface set-up, programming mode, track on
      assertTrue(LocalSession.await(() -> device.received().containsAll(java.util.List.of("?", "M h0808", "+"))));
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      assertTrue(LocalSession.await(() -> "ZALSARA stand-in 1.0".equals(station.getDeviceData().getName())));
      // loco 3 at step 5 of 28, forward: the DCC packet 03 64 (01 D=1 C=0 SSSS=0100), no checksum
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> device.received().contains("O 03 64")));
    }
  }

  /** A version line longer than the channel's 128-byte read buffer is read, not lost. */
  @Test
  public void readsAVersionLongerThanTheReadBuffer() throws Exception {
    String version = "ZALSARA stand-in 1.0" + ", firmware notes".repeat(10);
    try (ZalsaRaStation device = new ZalsaRaStation(0, version);
         Socket socket = new Socket(InetAddress.getLoopbackAddress(), device.getPort())) {
      ZalsaRaChannel channel = new ZalsaRaChannel(DuplexStream.ofSocket(socket, 1024, 1024), e -> { });
      channel.flushInput(); // starts the input reader, asks for the version and reads it
      String read = channel.getVersion();
      assertTrue(read, read.length() > 0 && version.endsWith(read));
    }
  }
}
