package app.nce.link;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.station.LocalSession;
import app.station.SerialStandIn;
import java.util.Arrays;
import org.junit.Test;
import standin.nce.NceStation;

/**
 * A turnout on the NCE interface (serial) switched there and back, against its stand-in station; a class of its own
 * because the network serial-port client keeps its server address for the whole JVM.
 */
public class NceTurnoutTest {

  private static boolean got(NceStation device, int... command) {
    byte[] want = new byte[command.length];
    for (int i = 0; i < command.length; i++) want[i] = (byte) command[i];
    return device.received().stream().anyMatch(c -> Arrays.equals(c, want));
  }

  @Test
  public void turnoutSwitchedThereAndBackSendsTwoCommands() throws Exception {
    try (NceStation device = new NceStation(0);
         SerialStandIn serial = new SerialStandIn("NCE", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"NCE\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:NCE\" baudrate=\"9600\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
             "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
             + "<address nr=\"6\" connected=\"both\"/></interface></turnout></accessories>")) {
      assertTrue(LocalSession.await(() -> got(device, 0xaa)));
      // turnout 6 to its branch and back: accessory command AD 00 06, operation 03 (red output), then 04 (green)
      Block turnout = (Block) session.editor().getBuffer().findByName("W1");
      turnout.removeNode(SectionSpec.BRANCH_LEFT);
      assertTrue(LocalSession.await(() -> got(device, 0xad, 0x00, 0x06, 0x03, 0x00)
          && turnout.getHead() == SectionSpec.BRANCH_LEFT));
      turnout.removeNode(SectionSpec.STRAIGHT);
      assertTrue(LocalSession.await(() -> got(device, 0xad, 0x00, 0x06, 0x04, 0x00)));
    }
  }
}
