/*
 * Frames the byte protocol on the connection. Each command method first drains and logs stray
 * input, then writes a command byte and its parameters, flushes, and reads either one answer byte
 * or a fixed amount of block data. The I/O methods are synchronized so one exchange completes
 * before the next starts; requestChecked goes through the synchronized request. End of stream
 * surfaces as EOFException, except in readDataBlocks, which returns -1 when a length header is cut
 * short.
 */
package app.protocol.fcc;

import app.collect.immutable.ByteCodec;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.NamedStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FccClient extends NamedStream {

  public FccClient(DuplexStream connection, ErrorHandler errorHandler) {
    super("FCC", connection, errorHandler);
  }

  private final static Logger LOG = Logger.getLogger(FccClient.class.getName());

  private void logSkippedData(int cmd) {
    // Leftover bytes from an earlier exchange are discarded here and only logged.
    byte[] skipped = input.drain();
    if (skipped != null && LOG.isLoggable(Level.WARNING)) {
      LOG.warning(ByteCodec.hexString(skipped, cmd + " : Skipped data on input 0x"));
    }
  }

  // buffer offsets and expected sizes of the four blocks answered to command 119
  private final static int[] OFFSETS = { 128, 0, 369, 256 };

  /**
   * Paired index by index with OFFSETS; e.g. block 2 fills bytes 369 to 481, the end of the
   * 482-byte buffer.
   */
  private final static int[] SIZES = { 128, 128, 113, 113 };

  private boolean checkResult(int result) {
    if (result == 0) {
      return true;
    }
    if (LOG.isLoggable(Level.WARNING)) {
      LOG.warning("Error in result FCC: " + result);
    }
    return false;
  }

  /**
   * Loops because read may return fewer bytes than asked; on success it returns exactly length.
   */
  private int readFully(byte[] b, int offset, int length) throws EOFException {
    int buf = offset;
    while (length > 0) {
      int read = input.read(b, buf, length);
      if (read == -1) {
        throw new EOFException("Input stream closed");
      }
      length -= read;
      buf += read;
    }
    return (buf - offset);
  }

  /**
   * Loops until length bytes are skipped, as skip may skip only what has arrived; end of stream
   * throws.
   */
  private void skipFully(long length) throws EOFException {
    while (length > 0) {
      long skipped = input.skip(length);
      if (skipped <= 0) {
        throw new EOFException("Input stream closed");
      }
      length -= skipped;
    }
  }

  public synchronized int readBlock(int cmd, byte[] b) throws IOException {
    logSkippedData(cmd);
    output.write(cmd);
    output.flush();
    return readFully(b, 0, b.length);
  }

  /**
   * Returns the single answer byte, 0 to 255.
   */
  public synchronized int request(int req, int... params) throws IOException {
    logSkippedData(req);
    output.write(req);
    for (int param : params) {
      output.write(param);
    }
    output.flush();
    int result = input.read();
    if (result == -1) {
      throw new EOFException("Input stream closed");
    }
    return result;
  }

  /**
   * Each of the four blocks starts with a big-endian two-byte length. A block shorter than
   * expected is skipped whole, so its buffer area keeps older data. A longer one fills the
   * expected size and the rest is skipped; e.g. length 120 for block 2 reads 113 bytes and skips
   * 7.
   */
  public synchronized int readDataBlocks(ResponseBuffer buffer) throws IOException {
    logSkippedData(119);
    output.write(119);
    output.write(51);
    output.write(0);
    output.flush();
    int read = 0;
    for (int i = 0; i < 4; i++) {
      int high = input.read();
      int low = input.read();
      if (high < 0 || low < 0) {
        return -1; // EOF
      }
      int length = (high << 8) + low;
      int size = SIZES[i];
      if (length < size) {
        skipFully(length);
      } else {
        read += readFully(buffer.data, OFFSETS[i], size);
        if (length > size) {
          skipFully(length - size);
        }
      }
    }
    return read;
  }

  public synchronized int readTailBlock(ResponseBuffer buffer) throws IOException {
    logSkippedData(120);
    output.write(120);
    output.write(3);
    output.flush();
    // 226 bytes from offset 256 are two rows of 113 bus channel bytes.
    return readFully(buffer.data, 256, 226);
  }

  public synchronized int readStatusBlocks(ResponseBuffer buffer) throws IOException {
    logSkippedData(120);
    output.write(120);
    output.write(195);
    output.flush();
    // Three pieces: 96 bytes at 0, 96 at 128 and the 226-byte bus rows at 256.
    return readFully(buffer.data, 0, 96) + 
        readFully(buffer.data, 128, 96) + 
        readFully(buffer.data, 256, 226);
  }

  public boolean requestChecked(int cmd, int... params) throws IOException {
    // True only when the answer byte is 0.
    return checkResult(request(cmd, params));
  }
}
