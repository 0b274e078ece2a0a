/*
 * Reads one carriage-return-terminated message from the input into a buffer that doubles in size
 * when full.
 */
package app.can.schnitte;

import app.io.PrefetchInputStream;
import app.station.StreamReader;

import java.io.IOException;

public final class MessageReader extends StreamReader<Message> {

  private byte[] buffer = new byte[1024];

  public MessageReader(PrefetchInputStream in) {
    super(in);
  }

  @Override
  public Message read() throws IOException {
    int length = 0;

    int value = readByte();
    // A bare carriage return gives no message, so the caller receives null.
    if (value == '\r')
      return null;

    buffer[length++] = (byte) value;

    switch (value) {
      case 's': // Config-Infos in einem Block
        // The byte after 's' is taken raw, so a value of 13 there is not mistaken for the
        // terminator.
        int t = readByte();
        buffer[length++] = (byte) t;
        break;

      case 'i':
      case 'm':
        int total = readByte();
        buffer[length++] = (byte) total;
        // Entries are read as one fixed block of three bytes each; even total=255 needs only 2 +
        // 765 bytes, within the initial 1024.
        int size = total * 3;
        size = readFully(buffer, length, size);
        length += size;
        break;
    }

    for (;;) {
      int b = readByte();
      if (b == '\r')
        break;

      if (length == buffer.length) {
        byte[] newBuffer = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffer = newBuffer;
      }

      buffer[length++] = (byte) b;
    }

    return Message.fromBytes(buffer, 0, length);
  }

}
