/*
 * Reads CAN frames from a stream as 13-byte blocks. When the length byte is above 8, it slides
 * forward one byte at a time to find a usable frame start.
 */
package app.central;

import app.io.PrefetchInputStream;
import app.station.StreamReader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CanMessageReader extends StreamReader<CanMessage> {
   private static final Logger LOG = Logger.getLogger(CanMessageReader.class.getName());

   private final byte[] buffer;

   public CanMessageReader(PrefetchInputStream input) {
      super(input);
      // Room for the 5 header bytes, up to 12 skipped bytes and the 8 data bytes.
      buffer = new byte[26];
   }

   @Override
   public CanMessage read() throws IOException {
      int offset = 0;
      int len = readFully(buffer, offset, 5);
      int dataSize = buffer[4] & 0xFF;
      // skip bytes until a valid length byte is found
      while (dataSize > 8) {
         int value = readByte();
         buffer[len++] = (byte) value;
         offset++;
         if (offset >= 13) {
            if (LOG.isLoggable(Level.WARNING)) {
               LOG.warning("Cannot find correct DLC in CAN message");
            }
            return null;
         }
         dataSize = value;
      }
      readFully(buffer, len, 8);
      CanMessage message = CanMessage.fromBytes(buffer, offset, 13);
      if (offset > 0 && LOG.isLoggable(Level.WARNING)) {
         LOG.warning("CAN message shifted with offset=" + offset + " -> " + message);
      }
      return message;
   }
}
