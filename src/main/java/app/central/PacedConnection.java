/*
 * Sends one-byte or two-byte commands over a stream and reads fixed-size replies, keeping sends at
 * least intervalMs apart. Every write first calls pace, which sleeps for whatever remains of the
 * interval since lastSendTime, and then sets lastSendTime again. queryWord and readBlock hold lock
 * across a command and its reply, and both decode words from the shared replyBuffer.
 */
package app.central;

import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.NamedStream;
import app.collect.immutable.BitCounts;
import app.collect.immutable.Sleeper;

import java.io.EOFException;
import java.io.IOException;

public final class PacedConnection extends NamedStream {

  private final Object lock = new Object();
  private final int intervalMs;
  private long lastSendTime;
  /**
   * 62 bytes hold 31 two-byte words, which is the most readBlock asks for.
   */
  private final byte[] replyBuffer = new byte[62];

  public PacedConnection(DuplexStream stream, ErrorHandler handler, int intervalMs) {
    super("P50", stream, handler);
    this.intervalMs = intervalMs;
    lastSendTime = System.currentTimeMillis();
  }

  // Sleeps until at least minInterval ms have passed since the last write.
  private synchronized void pace(int minInterval) {
    if (minInterval <= 0) {
      return;
    }

    long elapsed = System.currentTimeMillis() - lastSendTime;
    // Example: with a 50 ms interval and 20 ms since the last write, the call sleeps 30 ms.
    if (elapsed < minInterval) {
      Sleeper.sleepMillis(minInterval - elapsed);
    }
  }

  private int byteAt(int index) {
    return replyBuffer[index] & 0xFF;
  }

  /**
   * A single read may return fewer bytes than asked, so this loops until size bytes sit at the
   * start of replyBuffer. End of stream throws EOFException.
   */
  private int readFully(int size) throws EOFException {
    for (int offset = 0; offset < size; ) {
      int count = input.read(replyBuffer, offset, size - offset);
      if (count < 0) {
        throw new EOFException();
      }
      offset += count;
    }
    return size;
  }

  /**
   * The byte at index is the high byte and the next one is the low byte; the combined 16-bit value
   * then goes through BitCounts.reverse16.
   */
  private int readWord(int index) {
    int high = byteAt(index) << 8;
    return BitCounts.reverse16(byteAt(index + 1) | high);
  }

  public synchronized void writeByte(int value) throws IOException {
    pace(intervalMs);
    output.write(value);
    output.flush();
    lastSendTime = System.currentTimeMillis();
  }

  public synchronized void writePair(int first, int second) throws IOException {
    pace(intervalMs);
    output.write(first);
    output.write(second);
    output.flush();
    lastSendTime = System.currentTimeMillis();
  }

  public int queryWord(int command) throws IOException {
    // Concurrent queryWord and readBlock calls cannot interleave their commands and replies.
    synchronized (lock) {
      writeByte(command);
      readFully(2);
      return readWord(0);
    }
  }

  public int readBlock(int command, int[] buffer) throws IOException {
    // A buffer of 10 slots reads 20 bytes. An empty buffer reads nothing and returns 0.
    int slots = Math.min(buffer.length, 31);
    synchronized (lock) {
      writeByte(command);
      if (input.waitAvailable(100L) > 0) {
        int index;
        int count;
        count = readFully(slots * 2) / 2;
        for (index = 0; index < count; ++index) {
          buffer[index] = readWord(index * 2);
        }
        return count;
      }
      return 0;
    }
  }

  /**
   * The low byte goes first, so 0x1234 is sent as 0x34 then 0x12.
   */
  public void writeWord(int value) throws IOException {
    writePair(value & 0xFF, (value >>> 8) & 0xFF);
  }
}
