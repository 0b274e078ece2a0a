package app.packet;

/**
 * Packet that has, besides {@link #getSize()}, a second size defined by the subclass and
 * available by calling {@link #getSize2()}.
 *
 */

public abstract class SizedPacket extends Packet {

  protected SizedPacket(byte[] data) {
    super(data);
  }

  /**
   * Get size of packet as defined by the subclass.
   *
   * @return size of packet
   */
  public abstract int getSize2();
}
