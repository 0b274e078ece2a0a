/*
 * Adapts a ConnectionChannel to OutputStream; closing this stream closes the whole channel.
 */
package nl.gallafen.communication.serial.network;

import java.io.OutputStream;

/**
 * Network serial port output stream.
 */
public final class NetworkOutputStream extends OutputStream {

  // Used for single byte writes
  private final byte[] singleByte = new byte[1];

  private final ConnectionChannel connection;

  public NetworkOutputStream(ConnectionChannel connection) {
    this.connection = connection;
  }

  @Override
  public void close() {
    connection.close();
  }

  @Override
  public void flush() {
    connection.flush();
  }

  @Override
  public void write(int b) {
    // Keeps only the low 8 bits, so write(0x1FF) sends 0xFF, passing through a one-byte buffer
    // shared by every call.
    singleByte[0] = (byte)b;
    write(singleByte, 0, 1);
  }

  @Override
  public void write(byte[] data, int offset, int len) {
    connection.write(data, offset, len);
  }

}
