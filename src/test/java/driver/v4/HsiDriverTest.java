package driver.v4;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.DuplexStream;
import app.station.LocalSession;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import standin.hsi.HsiDevice;
import standin.serial.SerialServer;

/** The HSI-88 feedback interface (serial) against its stand-in, through the network serial-port client. */
public class HsiDriverTest {

  private static Thread daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
    return t;
  }

  @Test
  public void startsAndReportsInputs() throws Exception {
    HsiDevice device = new HsiDevice();
    try (ServerSocket hsi = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(hsi);
        } catch (Exception ignored) { }
      });
      daemon(() -> {
        try {
          new SerialServer(Map.of("HSI", "127.0.0.1:" + hsi.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"HSI88\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:HSI\" baudrate=\"9600\"/><s88-modules left=\"1\"/></interface>", 3)) {
        Accessory station = session.editor().getQueue().findByName("i");
        // start-up: the version reply is read and shown as the interface's device data, then one
        // module on the left bus is configured ('s' 1 0 0)
        assertTrue(LocalSession.await(() -> station.getDeviceData().getName().contains("stand-in HSI-88")
            && device.received().stream().anyMatch(c -> Arrays.equals(c, new byte[] {'s', 1, 0, 0}))));
        // input 1 of module 1 goes high: "i" 1 01 00 01
        device.setInputs(1, 0x0001);
        assertTrue(LocalSession.await(() -> {
          FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
          // The manager may not exist yet while start-up runs, so null counts as not on and await
          // keeps polling.
          TimedValue input = modules == null ? null : modules.getFeedbackById(1);
          return input != null && input.isOn();
        }));
      }
    }
  }

  @Test
  public void spacesEverySend() throws Exception {
    try (ServerSocket hsi = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         Socket socket = new Socket(InetAddress.getLoopbackAddress(), hsi.getLocalPort())) {
      // The last argument, 50, is the spacing in ms between sends; the 45 ms bound below leaves 5
      // ms of timer slack.
      HsiChannel channel = new HsiChannel(DuplexStream.ofSocket(socket, 256, 1), null, null, 50);
      Thread.sleep(100);
      channel.wakeUp();
      long first = System.nanoTime();
      // the second send waits the 50 ms after the first
      channel.wakeUp();
      assertTrue((System.nanoTime() - first) / 1000000L >= 45);
      channel.close();
    }
  }
}
