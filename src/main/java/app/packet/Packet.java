/*
 * Holds a packet's raw bytes and gives subclasses offset-based readers: unsigned bytes, 16- and
 * 32-bit values in either byte order, zero-terminated lengths and decoded text. It also provides
 * hex formatting and output to streams. The array given to the constructor is stored as is, so
 * size, equality, hashing and every reader work on those same bytes. getBytes hands out a copy,
 * whereas toByteString wraps the stored array itself.
 */
package app.packet;

import app.collect.immutable.ByteCodec;
import app.codec.BaseAlphabetCodec;
import app.io.ByteSliceInputStream;
import app.station.SizedItem;
import app.text.TextEncoding;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base class for all raw data packets. Has a byte array.
 *
 */

public abstract class Packet implements SizedItem {
  /**
   * Stored without copying, so a change the caller makes to its array later also shows up in this
   * packet.
   */
  private final byte[] data;

  protected Packet(byte[] data) {
    this.data = data;
  }

  @Override
  public final int getSize() {
    return data.length;
  }

  /**
   * For example, with 4 bytes and prefix 2 the output is "b0 b1 | b2 b3". A prefix of 0 or less
   * inserts no bar.
   */
  protected void appendBytes(StringBuilder sb,int prefix) {
    int n = getSize();
    for (int i = 0; i < n; i++) {
      if (prefix > 0 && i == prefix) sb.append(" | ");
      else if (i > 0) sb.append(' ');
      ByteCodec.appendHex(sb,data[i]);
    }
  }

  protected final void appendRange(StringBuilder sb,int offset,int length) {
    ByteCodec.appendHexBytesJoined(sb,data,offset,length," ");
  }

  /**
   * Compares lengths and then bytes, and ignores the runtime class, unlike equals. A null argument
   * throws NullPointerException.
   */
  public boolean contentEquals(Packet other) {
    int a = data.length;
    if (a != other.data.length) return false;
    for (int i = 0; i < a; ++i) if (data[i] != other.data[i]) return false;
    return true;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;
    // Requiring the exact same class means a subclass packet never equals a different subclass
    // with the same bytes. This stays consistent with hashCode, which depends only on the bytes.
    if (obj == null || getClass() != obj.getClass()) return false;
    return contentEquals((Packet)obj);
  }

  public final int unsignedByte(int offset) {
    // Masking removes sign extension, so the byte -1 (0xFF) reads as 255.
    return data[offset] & 0xff;
  }

  protected final int readIntBE(int offset) {
    // For example, bytes 01 02 03 04 give 0x01020304. A first byte of 0x80 or more yields a
    // negative int.
    return (unsignedByte(offset) << 24)
         | (unsignedByte(offset + 1) << 16)
         | (unsignedByte(offset + 2) << 8)
         | (unsignedByte(offset + 3));
  }

  protected final int readIntLE(int offset) {
    // For example, the same bytes 01 02 03 04 give 0x04030201 in little-endian order.
    return unsignedByte(offset)
         | (unsignedByte(offset + 1) << 8)
         | (unsignedByte(offset + 2) << 16)
         | (unsignedByte(offset + 3) << 24);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(data);
  }

  protected final void copyTo(int from,byte[] dest,int offset,int numBytes) {
    System.arraycopy(data,from,dest,offset,numBytes);
  }

  protected int getStringLength(int offset) {
    return getStringLengthBounded(offset,data.length);
  }

  protected int getStringLengthBounded(int offset,int limit) {
    // Counts the bytes before the first zero at or after offset. For example, with data 41 42 00
    // 43 and offset 0, the result is 2. If no zero appears before limit, the result is limit -
    // offset.
    for (int i = offset; i < limit; i++)
      if (data[i] == 0) return i - offset;
    return limit - offset;
  }

  protected final int readByteFromEnd(int offset) {
    // Offset counts back from the end, so 0 reads the last byte and 1 reads the one before it.
    return data[data.length-1-offset] & 0xff;
  }

  protected String decodeString(int offset,int length,TextEncoding encoding) {
    return encoding.decodeRange(data,offset,length);
  }

  protected String decodeText(int offset, int length, final BaseAlphabetCodec codec) {
    return codec.decode(data,offset, length);
  }

  /**
   * Read a short (16 bit) from byte array in big-endian order
   *
   * @param i index of first byte
   * @return resulting short value
   */
  protected final int readShortBE(int i) {
    // For example, bytes 12 34 give 0x1234. The result always lies between 0 and 65535.
    return (unsignedByte(i) << 8)
           | (unsignedByte(i + 1));
  }

  /**
   * Read a short (16 bit) from byte array in little-endian order
   *
   * @param i index of first byte
   * @return resulting short value
   */
  protected final int readShortLE(int i) {
    return unsignedByte(i)
           | (unsignedByte(i + 1) << 8);
  }

  public final byte[] getBytes() {
    // Returns a fresh copy, so a caller that changes the result does not alter this packet.
    byte[] buffer = data;
    int n = buffer.length;
    byte[] newb = new byte[n];
    if (n > 0) System.arraycopy(buffer, 0, newb, 0 , n);
    return newb;
  }

  /**
   * Get a view of byte array as a value string. The backing byte array is used directly.
   * Do not modify it.
   *
   * @return ByteString of given packet
   */
  public ByteSliceInputStream toByteString() {
    return ByteSliceInputStream.wrap(data);
  }

  public String describe(final String pktName,final int prefix) {
    final int n = getSize();
    // Reserves about three characters per byte (two hex digits and a separator) plus room for the
    // name and header.
    final int length = n * 3 + 32;
    final StringBuilder sb = new StringBuilder(length);

    // A null or empty name falls back to "Message ", so toString yields text such as "Message (3)
    // : ..." with no bar separator.
    if (pktName == null || pktName.isEmpty()) sb.append("Message ");
    else {
      sb.append(pktName);
      sb.append(' ');
    }
    sb.append('(');
    sb.append(n);
    sb.append(')');
    sb.append(" : ");
    appendBytes(sb,prefix);
    return sb.toString();
  }

  @Override
  public String toString() {
    return describe("",0);
  }

  public void writeTo(final OutputStream outputStream) throws IOException {
    // Writes the whole array with one call, leaving flushing to the caller.
    outputStream.write(data);
  }

  public void writeRange(final OutputStream outputStream, final int offset, final int count) throws IOException {
    outputStream.write(data,offset, count);
  }

  protected void putInto(ByteBuffer buffer, int offset, int size) {
    buffer.put(data, offset, size);
  }

  public final void writeHex(OutputStream outputStream,final int offset,final int count) throws IOException {
    OutputStream dest = outputStream;
    // Reads count bytes starting at offset, with a space between consecutive bytes but none before
    // the first byte or after the last.
    for (int i = 0; i < count; ++i) {
      if (i > 0) dest.write(' ');
      ByteCodec.writeHex(dest,data[i + offset]);
    }
  }
}
