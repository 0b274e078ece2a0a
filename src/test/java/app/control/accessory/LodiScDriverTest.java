package app.control.accessory;

import static app.control.accessory.LodiS88DriverTest.got;
import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.station.LocalSession;
import org.junit.Test;
import standin.lodi.LodiDevice;

/** The LoDi-Shift-Commander (LODI_SC, UDP) against its stand-in. */
public class LodiScDriverTest {

  @Test
  public void startsAndSwitchesAccessory() throws Exception {
    try (LodiDevice device = new LodiDevice(0, 9)) {
      device.answer(0x66, 0, 0); // no accessories configured in the device
      try (LocalSession session = LocalSession.start("<interface type=\"LODI_SC\" name=\"i\">"
          + "<datagram host=\"127.0.0.1\" send-port=\"" + device.getPort() + "\"/></interface>", "", 3,
          "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><id>5</id>"
          + "<interface name=\"i\" device=\"sc_accessory\"><address nr=\"1\"/></interface></turnout></accessories>")) {
        Block turnout = session.editor().getBuffer().findByName("W1");
        // start-up: info, handler list, operators of buses 1 and 2, accessories, then the clock
        assertTrue(LocalSession.await(() -> got(device, 0x0f) && got(device, 0x61) && got(device, 0x63, 1)
            && got(device, 0x63, 2) && got(device, 0x66) && got(device, 0x77)));
        // the accessory's own switch request: SET_ASPECT line 1, accessory index 5 (its id), output 1
        turnout.switchToState(SectionSpec.BRANCH_LEFT);
        assertTrue(LocalSession.await(() -> got(device, 0x6c, 1, 5, 1)));
        assertTrue(LocalSession.await(() -> turnout.getHead() == SectionSpec.BRANCH_LEFT));
        // and back to straight: output 0
        turnout.switchToState(SectionSpec.STRAIGHT);
        assertTrue(LocalSession.await(() -> got(device, 0x6c, 1, 5, 0)));
      }
    }
  }
}
