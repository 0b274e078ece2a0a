/*
 * Per-module queue that turns OpcodeRequests into Pm32Messages addressed to its slot. With no
 * request it returns one of two poll messages built once in the constructor, chosen by the flag.
 */
package accessory.pm32;

import app.station.MessageQueue;

public final class PollMessages extends MessageQueue<Pm32Message, OpcodeRequest>
{
   private final Pm32Message pollMessage;
   private final Pm32Message pollMessageFlagged;

   public PollMessages(int slot, boolean onlyCount)
   {
      super(slot, onlyCount);
      pollMessage = Pm32Message.create(false, false, slot, OpcodeType.POLL);
      pollMessageFlagged = Pm32Message.create(true, false, slot, OpcodeType.POLL);
   }

   @Override
   protected Pm32Message build(boolean flagged, OpcodeRequest request)
   {
      if(request == null)
         return flagged ? pollMessageFlagged : pollMessage;
      return Pm32Message.create(flagged, false, getSlot(), request.getOpcode(), request.getArgs());
   }
}
