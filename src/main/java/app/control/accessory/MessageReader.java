package app.control.accessory;

import app.io.PrefetchInputStream;
import app.station.StreamReader;

import java.io.IOException;

/**
 * Provides a message reader for reading LoDi packets.
 */
public final class MessageReader extends StreamReader<Message> {
  /**
   * This buffer is reused for the length prefix; read is reached through the synchronized
   * readMessage.
   */
  private final byte[] buffer = new byte[2];

  /**
   * Creates a new instance.
   *
   * @param input the input stream
   */
  public MessageReader(PrefetchInputStream input) {
    super(input);
  }

  @Override
  public Message read() throws IOException {    
    readFully(buffer, 0, 2);
    
    // The two-byte big-endian length covers the whole message, header included; bytes 0x00 0x05
    // mean 5 bytes follow.
    int n0 = ((int) buffer[0] & 0xFF) << 8 |
               ((int) buffer[1] & 0xFF);
    
    // Frames shorter than 3 bytes are zero-padded so that kind, opcode and id can still be read.
    byte[] res = new byte[Math.max(n0, 3)];
    readFully(res, 0, n0);
    
    return new Message(res);
  }
}
