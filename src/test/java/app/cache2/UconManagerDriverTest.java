package app.cache2;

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
import app.station.TrackState;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import standin.ucon.UconManager;

/** The uCon manager (UCON_MANAGER, UDP) against its stand-in. */
public class UconManagerDriverTest {

  private static boolean got(UconManager device, int... packet) {
    byte[] want = new byte[packet.length];
    for (int i = 0; i < packet.length; i++) want[i] = (byte) packet[i];
    return device.received().stream().anyMatch(p -> Arrays.equals(p, want));
  }

  @Test
  public void startsReportsBoosterDrivesLocoAndMeasuresSpeed() throws Exception {
    try (UconManager device = new UconManager(0);
         LocalSession session = LocalSession.start("<interface type=\"UCON_MANAGER\" name=\"i\">"
             + "<control><type>locomotives</type><type>accessories</type><type>boosters</type></control>"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.loco().getInterface();
      // start-up: version, protocols (DCC), all boosters on
      assertTrue(LocalSession.await(() -> got(device, 0x0f) && got(device, 0xce, 1) && got(device, 0x90, 0xff, 1, 1)));
      assertTrue(LocalSession.await(() -> station.getOptions() == TrackState.GO));
      // the booster status the manager reports reaches the interface's device data
      assertTrue(LocalSession.await(() -> station.getDeviceData().getName().startsWith("Manager v4.0")
          && station.getDeviceData().getName().endsWith("| 1 Booster, 2 RailSpeeds")));
      // SET_SPEED: DCC 28 steps (31), address 03 00, direction byte 80 (the driver's code for the
      // loco's direction), step 5
      session.loco().setSpeedStep(5);
      assertTrue(LocalSession.await(() -> got(device, 0xc1, 0x31, 3, 0, 0x80, 5)));
      // EVENT_RAILSPEED of sensor 2: 250 mm/s on the model is published on that sensor as the
      // prototype's km/h (scale 1:87: 250 * 3.6 / 1000 * 87 = 78.3)
      AtomicReference<Measurable> published = new AtomicReference<>();
      ((ChannelDevice) session.editor().getIterator()).addListener(new StateListener() {
        @Override public void onStateChanged(LayoutListener source, DeviceAddress address, Measurable state) {
          if (address.getAddress() == 2) published.set(state);
        }
        @Override public void onStateCleared(LayoutListener source, DeviceAddress address) { }
        @Override public void onItemChanged(LayoutListener source, RollingStockType item) { }
      });
      device.measure(2, 250);
      assertTrue(LocalSession.await(() -> published.get() != null));
      assertEquals(78.3f, published.get().getValue(), 0.01f);
    }
  }

  /** DCC 126 F30 on: a function past the groups goes out as SET_BINARY with its own number (30 | 0x80). */
  @Test
  public void sendsHighFunctionWithItsNumber() throws Exception {
    try (UconManager device = new UconManager(0);
         LocalSession session = LocalSession.start("<interface type=\"UCON_MANAGER\" name=\"i\">"
             + "<control><type>locomotives</type><type>accessories</type><type>boosters</type></control>"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"126\"/><functions><function nr=\"30\" id=\"light.main\""
             + " description=\"Light\" momentary=\"false\" inverted=\"false\"/></functions>", 3)) {
      assertTrue(LocalSession.await(() -> got(device, 0x0f)));
      session.loco().setFunction2(30, true);
      assertTrue(LocalSession.await(() -> got(device, 0xc3, 0x41, 3, 0, 30 | 0x80, 0)));
    }
  }
}
