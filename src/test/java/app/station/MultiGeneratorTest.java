package app.station;

import static org.junit.Assert.assertEquals;

import app.collect.immutable.Sleeper;
import app.layout.model2.AccessoryState3;
import calnevan.vendor.DccPacket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import motorola.MotorolaPacket;
import org.junit.Test;

/** The generator mixing DCC and Motorola packets. */
public class MultiGeneratorTest {

  /**
   * A Motorola and a DCC accessory packet are sent once and kept for refresh; the sink holds the
   * second send 80 ms, so both refreshes (25 ms) are due together and the DCC one goes first.
   */
  @Test
  public void refreshesDccBeforeMotorolaWhenBothAreDue() throws Exception {
    BlockingQueue<Packet2> sent = new LinkedBlockingQueue<>();
    int[] count = {0};
    MultiGenerator generator = new MultiGenerator(p -> {
      sent.add(p);
      if (++count[0] == 2) Sleeper.sleepMillis(80);
      return true;
    }, e -> { });
    generator.enqueue(MotorolaPacket.forAccessory(1, true, AccessoryState3.GREEN));
    generator.enqueue(DccPacket.makeState(4, true, AccessoryState3.GREEN));
    generator.setRunning(true);
    generator.start();
    try {
      assertEquals(Protocol.MOTOROLA, sent.poll(1, TimeUnit.SECONDS).getBody());
      assertEquals(Protocol.DCC, sent.poll(1, TimeUnit.SECONDS).getBody());
      assertEquals(Protocol.DCC, sent.poll(1, TimeUnit.SECONDS).getBody());
    } finally {
      generator.stop();
    }
  }
}
