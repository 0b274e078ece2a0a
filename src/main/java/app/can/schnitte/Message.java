/*
 * Protocol message held as a packet whose byte 0 is the type code and whose remaining bytes are
 * the payload.
 */
package app.can.schnitte;

import app.packet.Packet;
import app.text.TextEncoding;

public final class Message extends Packet {

  private Message(byte[] data) {
    super(data);
  }

  public static Message forType(MessageType type) {
    byte[] b = new byte[] { (byte) type.getCode() };
    return new Message(b);
  }

  public static Message fromBytes(byte[] buf, int off, int len) {
    Message res = null;
    // A zero length yields null, and the bytes are copied, so later reads into the reader's reused
    // buffer cannot change this message.
    if (len > 0) {
      byte[] subArray = new byte[len];
      for (int i = 0; i < len; i++)
        subArray[i] = buf[off + i];
      res = new Message(subArray);
    }
    return res;
  }

  public MessageType getType() {
    return MessageType.fromCode(unsignedByte(0));
  }

  public String getText() {
    // Decodes every byte as Latin-1, the type byte included.
    return decodeString(0, getSize(), TextEncoding.LATIN1);
  }

  @Override
  public String toString() {
    MessageType mt = getType();
    if (mt == MessageType.UNKNOWN) {
      return "Message ??? : " + super.toString();
    } else {
      return describe(mt.name(), 0);
    }
  }

}
