package app.control.accessory;

import static org.junit.Assert.assertTrue;

import app.layout.model2.TimedValue;
import app.signal.FeedbackModuleManager;
import app.station.Accessory;
import app.station.LocalSession;
import org.junit.Test;
import standin.lodi.LodiDevice;

/** The LoDi-S88-Commander (LODI_S88, UDP) against its stand-in. */
public class LodiS88DriverTest {

  /**
   * Matches when any received message carries the opcode in byte 1 and, if data is given, exactly
   * that payload from byte 3 on.
   */
  static boolean got(LodiDevice device, int opcode, int... data) {
    return device.received().stream().anyMatch(m -> {
      // With data given, the length must equal 3 + data.length, so a longer message with a
      // matching prefix is rejected. For example, got(device, 0x01, 1) needs a 4-byte message with
      // m[1] = 0x01 and m[3] = 1. With no data, only the opcode is compared.
      if ((m[1] & 0xff) != opcode || data.length > 0 && m.length != 3 + data.length) {
        return false;
      }
      for (int i = 0; i < data.length; i++) {
        if ((m[3 + i] & 0xff) != data[i]) {
          return false;
        }
      }
      return true;
    });
  }

  @Test
  public void startsListensAndReportsInputs() throws Exception {
    try (LodiDevice device = new LodiDevice(0, 10);
         LocalSession session = LocalSession.start("<interface type=\"LODI_S88\" name=\"i\">"
             + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>", 3)) {
      Accessory station = session.editor().getQueue().findByName("i");
      // start-up: info, S88 configuration, modules, listen on, all feedbacks
      assertTrue(LocalSession.await(() -> got(device, 0x0f) && got(device, 0x35) && got(device, 0xa0)
          && got(device, 0x01, 1) && got(device, 0x30)));
      // feedback event: one record, module 1 port 1 (ports count from 0) occupied -> input 2
      device.event(0x31, 1, 1, 1, 1);
      assertTrue(LocalSession.await(() -> {
        // The module manager can be null until the first report arrives, so null is treated as
        // "not yet" and await polls again.
        FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
        TimedValue input = modules == null ? null : modules.getFeedbackById(2);
        return input != null && input.isOn();
      }));
    }
  }

  /** An input set at the device before the start is read with the start-up's feedback request. */
  @Test
  public void readsInputsAtStart() throws Exception {
    try (LodiDevice device = new LodiDevice(0, 10)) {
      // The contact is set before the session exists, so no event carries it; the input can only
      // come from the start-up's feedback request.
      device.setContact(1, 3, true);
      try (LocalSession session = LocalSession.start("<interface type=\"LODI_S88\" name=\"i\">"
          + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>", 3)) {
        Accessory station = session.editor().getQueue().findByName("i");
        assertTrue(LocalSession.await(() -> {
          FeedbackModuleManager modules = session.editor().getResources().getFeedbackModule(station);
          TimedValue input = modules == null ? null : modules.getFeedbackById(3);
          return input != null && input.isOn();
        }));
      }
    }
  }
}
