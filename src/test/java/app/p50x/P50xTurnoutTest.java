package app.p50x;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.p50x.P50xDevice;

/**
 * A turnout on the Intellibox (P50X, serial) switched there and back, against its stand-in station; a class of its own
 * because the network serial-port client keeps its server address for the whole JVM.
 */
public class P50xTurnoutTest {

  private static boolean got(P50xDevice device, int... command) {
    byte[] want = new byte[command.length];
    for (int i = 0; i < command.length; i++) want[i] = (byte) command[i];
    return device.received().stream().anyMatch(c -> Arrays.equals(c, want));
  }

  @Test
  public void turnoutSwitchedThereAndBackSendsTwoCommands() throws Exception {
    try (P50xDevice device = new P50xDevice(0);
         SerialStandIn serial = new SerialStandIn("IB", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"INTELLIBOX\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:IB\" baudrate=\"9600\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
             "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
             + "<address nr=\"6\" connected=\"both\"/></interface></turnout></accessories>")) {
      assertTrue(LocalSession.await(() -> session.loco().getInterface().getOptions() == TrackState.GO));
      // turnout 6 to its branch and back: TRNT 06 with the red output (bit 7 clear), then the
      // green one (set), bit 6 on
      Block turnout = (Block) session.editor().getBuffer().findByName("W1");
      turnout.removeNode(SectionSpec.BRANCH_LEFT);
      assertTrue(LocalSession.await(() -> got(device, 0x90, 0x06, 0x40)
          && turnout.getHead() == SectionSpec.BRANCH_LEFT));
      turnout.removeNode(SectionSpec.STRAIGHT);
      assertTrue(LocalSession.await(() -> got(device, 0x90, 0x06, 0xc0)));
    }
  }
}
