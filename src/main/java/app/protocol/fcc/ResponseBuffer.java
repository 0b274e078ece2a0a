/*
 * Decodes the 482-byte snapshot that FccClient fills: fields for 32 slot records in the two
 * 128-byte halves, and from byte 256 on, rows of 113 bus channel bytes.
 */
package app.protocol.fcc;

public final class ResponseBuffer {

  final byte[] data = new byte[482];

  // entries 16 and above are stored 128 bytes behind the first 16 entries
  private int getUnsigned(int off, int index) {
    int pos = off + index;
    // E.g. readNibble(20) reads byte 0 + 20 + 128 = 148.
    if (index >= 16) pos += 128;
    return data[pos] & 0xFF;
  }

  private int channel(int channel, int offset) {
    // Channel field i of a slot lies at offset 64 + 16 * i.
    return getUnsigned(64 + channel * 16, offset);
  }

  public int readWord(int index) {
    return (getUnsigned(16, index) << 8) | getUnsigned(32, index);
  }

  public int readNibble(int index) {
    return getUnsigned(0, index) & 0xF;
  }

  public long readLong(int index) {
    long v = 0;
    // Fields 3, 2 and 1 are shifted upward in turn and field 0 fills the low byte, giving a 32-bit
    // value.
    for (int i = 3; i > 0; i--) {
      v |= channel(i, index);
      v <<= 8;
    }
    v |= channel(0, index);
    return v;
  }

  public int readHigh(int index) {
    return getUnsigned(48, index);
  }

  public int readCell(int row, int col) {
    // Bytes for bus rows follow offset 256, 113 per row; readFlag takes bit 0 of cell 112.
    return data[row * 113 + col + 256] & 0xFF;
  }
  
  public boolean readFlag(int bus) {
    return (readCell(bus, 112) & 1) != 0;
  }
}
