/*
 * Checks that PacketWriter writes queued packets to its stream in queue order, and that close
 * leaves every queued byte written.
 */
package app.packet;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class PacketWriterTest {

  private static final class RawPacket extends Packet {
    RawPacket(byte... data) { super(data); }
  }

  @Test
  public void writesQueuedPacketsInOrderAndDrainsOnClose() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PacketWriter writer = new PacketWriter(out);
    writer.enqueue(new RawPacket((byte)1, (byte)2));
    writer.enqueue(new RawPacket((byte)3));
    // Polls for up to 100 × 10 ms until all three bytes appear, since the writes happen
    // asynchronously.
    for (int i = 0; i < 100 && out.size() < 3; i++) Thread.sleep(10);
    writer.close();
    assertArrayEquals(new byte[] {1, 2, 3}, out.toByteArray());
  }
}
