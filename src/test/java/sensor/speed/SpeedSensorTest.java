/*
 * Runs the speed sensor driver end to end over loopback. A SpeedCatDevice serves one socket, and a
 * SerialServer maps the port name CAT to it. A LocalSession reaches the device through the network
 * serial-port client set by the serial.port.network property. The test waits for the interface to
 * list a measuring channel, starts a measurement on it and waits for a positive value through a
 * state listener.
 */
package sensor.speed;

import static org.junit.Assert.assertTrue;

import app.event.listener.StateListener;
import app.layout.model2.DeviceAddress;
import app.layout.model2.LayoutListener;
import app.layout.model2.Measurable;
import app.layout.model2.RollingStockType;
import app.signal.ChannelDevice;
import app.station.Accessory;
import app.station.LocalSession;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import standin.serial.SerialServer;
import standin.speedcat.SpeedCatDevice;

/** The speed sensor (KPF_SPEED_CAT type, serial) against its stand-in, through the network serial-port client. */
public class SpeedSensorTest {

  private static void daemon(Runnable r) {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  @Test
  public void reportsMeasuredSpeed() throws Exception {
    SpeedCatDevice device = new SpeedCatDevice(20);
    // The count the device reports; the comment below ties 42 to the reading.
    device.setCount(42);
    try (ServerSocket sensor = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         ServerSocket serialServer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      daemon(() -> {
        try {
          device.serve(sensor);
        } catch (Exception ignored) { }
      });
      // Daemon threads, since neither serve loop is stopped by the test.
      daemon(() -> {
        try {
          new SerialServer(Map.of("CAT", "127.0.0.1:" + sensor.getLocalPort())).serve(serialServer);
        } catch (Exception ignored) { }
      });
      // Set before LocalSession.start, so the session's serial client connects through this
      // SerialServer.
      System.setProperty("serial.port.network", "127.0.0.1:" + serialServer.getLocalPort());
      try (LocalSession session = LocalSession.start("<interface type=\"KPF_SPEED_CAT\" name=\"i\">"
          + "<serial port=\"@127.0.0.1:CAT\" baudrate=\"9600\"/></interface>", 3)) {
        AtomicReference<Measurable> measured = new AtomicReference<>();
        ((ChannelDevice) session.editor().getIterator()).addListener(new StateListener() {
          @Override public void onStateChanged(LayoutListener source, DeviceAddress address, Measurable state) {
            measured.set(state);
          }
          // Only state changes matter here; cleared and item events are ignored.
          @Override public void onStateCleared(LayoutListener source, DeviceAddress address) { }
          @Override public void onItemChanged(LayoutListener source, RollingStockType item) { }
        });
        Accessory station = session.editor().getQueue().findByName("i");
        // the running sensor lists its measuring channel on the interface
        assertTrue(LocalSession.await(() -> station.getMeasurementDevices().iterator().hasNext()));
        // Read only after the await has shown the list is non-empty, so next() has a channel to
        // return.
        DeviceAddress channel = station.getMeasurementDevices().iterator().next();
        // a measurement is started on that channel (the program's speed-measurement call); a
        // steady count of 42 ("*42;V1.3") is then taken as a stable reading
        session.editor().getIterator().setLabel(channel, 0f, "");
        // Requires a non-null, positive value, so a zero reading does not pass.
        assertTrue(LocalSession.await(() -> measured.get() != null && measured.get().getValue() > 0));
      }
    }
  }
}
