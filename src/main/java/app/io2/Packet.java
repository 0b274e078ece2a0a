package app.io2;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines a packet that can be transferred as an IO message.
 */
public final class Packet extends app.packet.Packet {

  public Packet(byte[] data) {
    super(data);
  }

  @Override
  public String toString() {
    return describe(getCategory().name() + "." + getCommand().name(), 0);
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    int length = getSize();
    out.write(length >>> 24);
    out.write(length >>> 16);
    out.write(length >>> 8);
    out.write(length);
    super.writeTo(out);
  }

  /**
   * Returns the packet command.
   *
   * @return the packet command.
   */
  public EventType getCommand() {
    return EventType.fromCode(unsignedByte(1));
  }

  /**
   * Returns the packet category.
   *
   * @return the packet category.
   */
  public Category getCategory() {
    return Category.fromCode(unsignedByte(0));
  }
}
