/*
 * Polls up to eight modules with Pm32Message requests, which Pm32Reader parses back. It writes
 * Om32Message2 data as encoded Om32Message frames, with a second encoding following when
 * sendInverted is set.
 */
package accessory.pm32;

import app.packet.PacketListener;
import app.station.DuplexStream;
import app.station.ErrorHandler;
import app.station.ModulePoller;

import java.io.IOException;

public final class Pm32Driver2 extends ModulePoller<Pm32Message, OpcodeRequest, PollMessages>
   implements Om32Writer
{
   private final boolean sendInverted;

   public Pm32Driver2(DuplexStream stream, ErrorHandler errorHandler,
                      PacketListener<Pm32Message> listener, int timerInterval, boolean sendInverted)
   {
      // Eight module slots, matching the three-bit module field of Pm32Message.
      super("PM32", stream, errorHandler, listener, new Pm32Reader(stream.getInput()), new PollMessages[8],
         timerInterval);
      this.sendInverted = sendInverted;
   }

   private synchronized void writeFrame(Om32Message frame) throws IOException
   {
      frame.writeTo(output);
      output.flush();
   }

   @Override
   protected final PollMessages createModule(int module, boolean onlyCount)
   {
      return new PollMessages(module, onlyCount);
   }

   /**
    * Ignores any queued work and always returns a POLL for the slot, with no arguments.
    */
   @Override
   protected final Pm32Message createRequest(int slot, boolean flag)
   {
      // Just poll every module to check responses
      return Pm32Message.create(flag, false, slot, OpcodeType.POLL);
   }

   @Override
   public synchronized void writeMessage(Om32Message2 msg) throws IOException
   {
      // Both frames are written inside one synchronized call, so no other writeMessage on this
      // driver can come between them.
      writeFrame(Om32Message.encode(msg, false));
      // Optionally also send the inverted frame
      if(sendInverted)
         writeFrame(Om32Message.encode(msg, true));
   }
}
