package app.loco;

import static org.junit.Assert.assertTrue;

import app.layout.model2.Block;
import app.layout.model2.SectionSpec;
import app.station.LocalSession;
import app.station.SerialStandIn;
import app.station.TrackState;
import java.util.Arrays;
import org.junit.Test;
import standin.xpressnet.XpressNetDevice;

/**
 * A turnout on the serial XpressNet interface (LENZ) switched there and back, against the XpressNet stand-in through
 * the stand-in serial server; a class of its own because the network serial-port client keeps its server address for
 * the whole JVM.
 */
public class LenzTurnoutTest {

  private static boolean got(XpressNetDevice device, int... frame) {
    byte[] want = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) want[i] = (byte) frame[i];
    return device.received().stream().anyMatch(f -> Arrays.equals(f, want));
  }

  @Test
  public void turnoutSwitchedThereAndBackSendsTwoCommands() throws Exception {
    try (XpressNetDevice device = new XpressNetDevice(0, false);
         SerialStandIn serial = new SerialStandIn("LZ", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"LENZ\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:LZ\" baudrate=\"19200\"/></interface>",
             "<decoder protocol=\"DCC\" steps=\"28\"/>", 3,
             "<accessories><turnout name=\"W1\" type=\"left\" state=\"none\"><interface name=\"i\" device=\"default\">"
             + "<address nr=\"6\" connected=\"both\"/></interface></turnout></accessories>")) {
      assertTrue(LocalSession.await(() -> session.loco().getInterface().getOptions() == TrackState.GO));
      // turnout 6 (group 1, pair 1) to its branch and back: 52 01 with output bit 0 clear (red),
      // then set (green), on
      Block turnout = (Block) session.editor().getBuffer().findByName("W1");
      turnout.removeNode(SectionSpec.BRANCH_LEFT);
      assertTrue(LocalSession.await(() -> got(device, 0x52, 0x01, 0x0a)
          && turnout.getHead() == SectionSpec.BRANCH_LEFT));
      turnout.removeNode(SectionSpec.STRAIGHT);
      assertTrue(LocalSession.await(() -> got(device, 0x52, 0x01, 0x0b)));
    }
  }
}
