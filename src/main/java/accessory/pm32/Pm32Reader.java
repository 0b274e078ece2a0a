/*
 * Reads Pm32Message frames, logging and returning null when the checksum does not match.
 */
package accessory.pm32;

import app.collect.immutable.ByteCodec;
import app.io.PrefetchInputStream;
import app.station.Checksums;
import app.station.StreamReader;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Pm32Reader extends StreamReader<Pm32Message>
{
   private final static Logger LOG = Logger.getLogger(Pm32Reader.class.getName());
   private final byte[] buffer = new byte[10];

   public Pm32Reader(PrefetchInputStream is)
   {
      super(is);
   }

   @Override
   public Pm32Message read() throws IOException
   {
      // Find the start of the next packet
      int b;
      // Skips bytes with bit 7 set until it reaches a header, the only byte with that bit clear.
      do
      {
         b = readByte();
      }
      while((b & 0x80) != 0);
      buffer[0] = (byte)b;
      b = readByte();
      // The status byte's low three bits give the parameter count, so a frame is at most ten bytes
      // and fits the buffer.
      int length = b & 7;
      buffer[1] = (byte)b;
      // Reads the parameters and the checksum byte.
      readFully(buffer, 2, length + 1);
      byte checksum = Checksums.sum(buffer, 0, length + 3);
      if((checksum & 0x7F) == 0)
         return Pm32Message.copyOf(buffer, 0, length + 3);
      if(LOG.isLoggable(Level.WARNING))
      {
         String hex = ByteCodec.binaryString(checksum, 8, "Checksum not correct: ");
         LOG.warning(hex);
         if(LOG.isLoggable(Level.FINE))
         {
            hex = ByteCodec.hexStringJoined(buffer, 0, length + 3, "Wrong PM32 message: ", " ");
            LOG.fine(hex);
         }
      }
      return null;
   }
}
