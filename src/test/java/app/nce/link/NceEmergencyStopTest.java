package app.nce.link;

import static org.junit.Assert.assertTrue;

import app.signal.LocomotiveManager;
import app.station.LocalSession;
import app.station.SerialStandIn;
import java.util.Arrays;
import org.junit.Test;
import standin.nce.NceStation;

/** NCE: a stopped loco keeps its direction (emergency stop sub-command 6 forward, 5 reverse). */
public class NceEmergencyStopTest {

  /**
   * Ints are cast to byte, so values such as 0xa2 compare equal to the signed bytes that were
   * received.
   */
  private static boolean got(NceStation device, int... command) {
    byte[] want = new byte[command.length];
    for (int i = 0; i < command.length; i++) want[i] = (byte) command[i];
    return device.received().stream().anyMatch(c -> Arrays.equals(c, want));
  }

  @Test
  public void stopOfForwardLocoIsForwardEmergencyStop() throws Exception {
    try (NceStation device = new NceStation(0);
         SerialStandIn serial = new SerialStandIn("NCE", device.getPort());
         LocalSession session = LocalSession.start("<interface type=\"NCE\" name=\"i\">"
             + "<serial port=\"@127.0.0.1:NCE\" baudrate=\"9600\"/></interface>", 3)) {
      // moving forward: sub-command 2 (28 steps, forward)
      session.loco().setSpeedStep(5);
      // Step 5 of 28, scaled to 126 steps: 5 * 126 / 28 = 22.
      assertTrue(LocalSession.await(() -> got(device, 0xa2, 0x00, 0x03, 0x02, 22)));
      // stop (decoder step -1): LOC_CONTROL 00 03, sub-command 6 (forward), speed 0
      ((LocomotiveManager) session.editor().getRegistry()).setDecoderStep(session.loco(), -1);
      // Decoder step -1 is the stop; sub-command 6 keeps the forward direction, with speed 0.
      assertTrue(LocalSession.await(() -> got(device, 0xa2, 0x00, 0x03, 0x06, 0x00)));
    }
  }
}
