/*
 * Assembles a byte sequence by appending bytes, big-endian shorts and ints, and zero-terminated
 * strings at a moving write position. The array grows by doubling whenever a write would pass its
 * end. getLength reports how many bytes are valid and copyTo copies exactly that many, so a caller
 * sizes its destination from getLength first.
 */
package app.packet;

import app.collect.immutable.ByteCodec;
import app.text.TextEncoding;

public final class PacketBuilder {
  /**
   * Index of the next write, and also the count of valid bytes.
   */
  private int           position;
  private byte[]        buffer;

  public PacketBuilder(int capacity) {
    // A minimum of 4 keeps the length above zero, so the doubling in ensureCapacity always makes
    // progress.
    buffer = new byte[Math.max(capacity,4)];
  }

  /**
   * Returns true when the current array already fits, and false after it has grown. For example, a
   * length of 4, position 3 and delta 4 need 7 bytes, so the array grows to 8.
   */
  private boolean ensureCapacity(int delta) {
    int required = position+delta;
    if (required <= buffer.length) return true;
    int newcap = buffer.length*2;
    while (newcap < required) newcap = newcap << 1;
    byte[] newbuffer = new byte[newcap];
    // Only the written bytes are copied and the remaining bytes stay zero, which is what gives
    // writeBytes its terminator.
    System.arraycopy(buffer,0,newbuffer,0,position);
    buffer = newbuffer;
    return false;
  }

  public PacketBuilder writeByte(int v) {
    ensureCapacity(1);
    // Only the low 8 bits of v are stored.
    buffer[position++] = (byte)v;
    return this;
  }

  public PacketBuilder writeString(String s) {
    return writeBytes(TextEncoding.LATIN1.encode(s));
  }

  // Writes the bytes followed by a zero terminator.
  public PacketBuilder writeBytes(byte[] bytes) {
    int n = bytes.length;
    int pos = position;
    ensureCapacity(n+1);
    System.arraycopy(bytes,0,buffer,pos,n);
    // The terminator byte is skipped without being written. It is already zero, because no write
    // ever lands beyond position.
    position = pos+n+1;
    return this;
  }

  public PacketBuilder writeInt(int v) {
    ensureCapacity(4);
    int position = this.position;
    // Most significant byte first, so 0x12345678 is written as 12 34 56 78.
    buffer[position++] = (byte)(v>>24);
    buffer[position++] = (byte)(v>>16);
    buffer[position++] = (byte)(v>>8);
    buffer[position++] = (byte)v;
    this.position = position;
    return this;
  }

  public PacketBuilder writeShort(int v) {
    ensureCapacity(2);
    byte[] buffer = this.buffer;
    int pos = position;
    // Big-endian low 16 bits, so 0x1234 is written as 12 34 and any higher bits are dropped.
    buffer[pos++] = (byte)(v>>8);
    buffer[pos++] = (byte)v;
    position = pos;
    return this;
  }

  public void copyTo(byte[] dest,int offset) {
    // dest must have at least getLength() bytes free from offset onward.
    System.arraycopy(buffer,0,dest,offset,position);
  }

  public int getLength() {
    return position;
  }

  @Override
  public String toString() {
    return ByteCodec.hexStringJoined(buffer,0,position,"Data ("+position+"): "," ");
  }

}
