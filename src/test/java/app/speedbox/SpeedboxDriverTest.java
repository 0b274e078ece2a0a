package app.speedbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.event.listener.StateListener;
import app.layout.model2.DeviceAddress;
import app.layout.model2.LayoutListener;
import app.layout.model2.Measurable;
import app.layout.model2.RollingStockType;
import app.signal.ChannelDevice;
import app.station.Accessory;
import app.station.LocalSession;
import app.station.SerialStandIn;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import standin.speedbox.SpeedboxUnit;

/** The speed measuring box (RZTEC_SPEEDBOX, serial) against its stand-in, through the network serial-port client. */
public class SpeedboxDriverTest {

  @Test
  public void startsAndPublishesMeasuredSpeed() throws Exception {
    try (SpeedboxUnit device = new SpeedboxUnit(0);
         SerialStandIn serial = new SerialStandIn("SB", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"RZTEC_SPEEDBOX\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:SB\" baudrate=\"9600\"/></interface>", 3)) {
      // "i" is the interface name given in the project XML above.
      Accessory station = session.editor().getQueue().findByName("i");
      AtomicReference<Float> published = new AtomicReference<>();
      ((ChannelDevice) session.editor().getIterator()).addListener(new StateListener() {
        @Override public void onStateChanged(LayoutListener source, DeviceAddress address, Measurable state) {
          // Only the latest value is kept; a later publication overwrites an earlier one.
          published.set(state.getValue());
        }
        @Override public void onStateCleared(LayoutListener source, DeviceAddress address) { }
        @Override public void onItemChanged(LayoutListener source, RollingStockType item) { }
      });
      // start-up: connect, version, unit, scale
      assertTrue(LocalSession.await(() -> device.received().size() >= 4
          && device.received().get(0).startsWith("Connect ") && device.received().get(1).equals("Version")
          && device.received().get(2).startsWith("Set ") && device.received().get(3).startsWith("Scale ")));
      assertTrue(LocalSession.await(() -> "Speedbox stand-in 1.0".equals(station.getDeviceData().getName())));
      // a run at 12.5 m/s is published as 45 km/h once the box reports "Wait"
      device.measure("Right", 12.5f);
      // Waiting only for non-null means the first value that arrives is the one checked below.
      assertTrue(LocalSession.await(() -> published.get() != null));
      // 12.5 m/s × 3.6 = 45 km/h; the 0.01 tolerance absorbs float rounding.
      assertEquals(45.0f, published.get(), 0.01f);
    }
  }
}
