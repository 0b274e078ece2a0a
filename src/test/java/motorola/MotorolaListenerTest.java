package motorola;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import app.station.LocalSession;
import app.station.LocoSpeedInfo;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;

/** Motorola track packets from a loco's speed command, as a Motorola-only station joins the generator. */
public class MotorolaListenerTest {

  @Test
  public void speedCommandBecomesSpeedPacket() throws Exception {
    List<MotorolaPacket> sent = new CopyOnWriteArrayList<>();
    MotorolaListener listener = new MotorolaListener(p -> sent.add(p), e -> { throw new AssertionError(e); });
    try (LocalSession session = LocalSession.start("<interface type=\"DEMO\" name=\"i\"/>",
        "<decoder protocol=\"MOTOROLA\" type=\"M28\"/>", 3)) {
      listener.flush();
      listener.onPowerChanged(true);
      // loco 3, step 5 of 28, forward, F0 off: address trits 0,1,0,0 (0x30), no function,
      // speed 3 (half step 5 -> (5 + 1) / 2) with the forward bit
      listener.sendSpeed(LocoSpeedInfo.of(session.loco(), 5), 5);
      assertTrue(LocalSession.await(() -> !sent.isEmpty()));
      assertArrayEquals(new byte[] {0x30, 0x00, 0x31}, sent.get(0).getBytes());
    } finally {
      listener.close();
    }
  }
}
