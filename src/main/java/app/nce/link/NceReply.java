/*
 * Wraps the reply bytes of one command. A byte counts as OK when it equals 33, the '!' character.
 */
package app.nce.link;

import app.packet.Packet;

public final class NceReply extends Packet {

  public NceReply(byte[] data) {
    super(data);
  }

  static NceReply ofByte(int value) {
    byte[] bytes={(byte)value};
    return new NceReply(bytes);
  }
  
  public boolean isOkAt(int index) {
    return unsignedByte(index)==33;
  }

  public boolean isOk() {
    return getSize()==1 && unsignedByte(0)==33;
  }
  
}
