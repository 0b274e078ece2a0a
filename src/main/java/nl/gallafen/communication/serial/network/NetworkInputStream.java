/*
 * Adapts a ConnectionChannel to InputStream, passing reads, available and close straight to the
 * channel.
 */
package nl.gallafen.communication.serial.network;

import java.io.InputStream;

/**
 * Network serial port input stream.
 */
public final class NetworkInputStream extends InputStream {

  // Used for single byte reads
  private final byte[] singleByte = new byte[1];

  private final ConnectionChannel connection;

  public NetworkInputStream(ConnectionChannel channel) {
    this.connection = channel;
  }

  @Override
  public int available() {
    return connection.available();
  }

  @Override
  public void close() {
    connection.close();
  }

  @Override
  public int read() {
    // Masks the byte to 0..255, so a received 0xFF returns 255 rather than end of stream; a
    // channel result of zero or less returns -1.
    return read(singleByte, 0, 1) <= 0 ? - 1 : singleByte[0] & 0xFF;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) {
    return connection.read(buffer, offset, length);
  }

}
