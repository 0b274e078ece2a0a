/*
 * Reads length-prefixed packets from a stream: a four-byte big-endian length, then that many
 * bytes, wrapped as a Packet.
 */
package app.io2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads packets as data block.
 */
public final class PacketReader {

  private final InputStream input;

  public PacketReader(InputStream input) {
    this.input = input;
  }

  private int readByte() throws IOException {
    int b = input.read();
    if (b < 0) throw new EOFException();
    return b;
  }

  private int readInt() throws IOException {
    return (readByte() << 24)
        | (readByte() << 16)
        | (readByte() << 8)
        | readByte();
  }

  public Packet readPacket() throws IOException {
    int length = readInt();
    // A first length byte of 0x80 or above gives a negative int.
    if (length < 0) throw new IOException("Invalid packet length: " + length);
    // Starts at no more than 8192 bytes and doubles up to length, so a length of 20000 grows 8192,
    // 16384, 20000 only as data actually arrives.
    byte[] data = new byte[Math.min(length, 8192)];
    for (int pos = 0;pos < length;) {
      if (pos == data.length) {
        data = Arrays.copyOf(data, (int) Math.min(length, 2L * data.length));
      }
      int ch = input.read(data, pos, data.length - pos);
      if (ch < 0) throw new EOFException();
      pos += ch;
    }
    return new Packet(data);
  }
}
