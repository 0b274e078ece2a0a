/*
 * Reads Om32Message3 frames from the stream, logging and returning null for a frame whose checksum
 * fails.
 */
package accessory.pm32;

import app.collect.immutable.ByteCodec;
import app.io.PrefetchInputStream;
import app.station.Checksums;
import app.station.StreamReader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Om32Reader extends StreamReader<Om32Message3>
{
   private final static Logger LOG = Logger.getLogger(Om32Reader.class.getName());
   private final byte[] buffer = new byte[48];

   public Om32Reader(PrefetchInputStream is)
   {
      super(is);
   }

   @Override
   public Om32Message3 read() throws IOException
   {
      // Find the start of the next packet
      int b;
      // Skips bytes with bit 7 set, since only a header byte has it clear.
      do
      {
         b = readByte();
      }
      while((b & 0x80) != 0);
      int length = b & 7;
      // Uses the same size decoding as Om32Message3.getSize2, giving at most 39 parameters, so
      // header, parameters and checksum fit the 48-byte buffer.
      if((b & 8) == 0)
         length += ((b & 0x30) >>> 1) + 8;
      buffer[0] = (byte)b;
      // Reads the parameters plus the checksum byte that follow the header.
      readFully(buffer, 1, length + 1);
      Om32Message3 msg = Om32Message3.copyOf(buffer, 0, length + 2);
      byte checksum = Checksums.sum(buffer, 0, length + 2);
      if((checksum & 0x7F) != 0)
      {
         if(LOG.isLoggable(Level.WARNING))
         {
            String hex = ByteCodec.binaryString(checksum, 8, "Checksum not correct: ");
            LOG.warning(hex);
            if(LOG.isLoggable(Level.FINE))
               LOG.fine("Wrong message: " + msg);
         }
         msg = null;
      }
      return msg;
   }
}
