package app.packet;

/**
 * Callback interface for receiving packets.
 *
 * @param <M> type of packet that will be handled.
 */
public interface PacketListener<M extends Packet> {

  /**
   * Called once for each received packet.
   */
  void onPacket(M packet);

}
