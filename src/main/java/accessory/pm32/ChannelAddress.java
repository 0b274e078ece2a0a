/*
 * Immutable payload naming one channel on one module. Equality and hash code use both numbers, so
 * two instances with the same pair act as the same map key.
 */
package accessory.pm32;

import app.station.Payload;

public class ChannelAddress implements Payload
{
   private final int module;
   private final int channel;

   public ChannelAddress(int module, int channel)
   {
      this.module = module;
      this.channel = channel;
   }

   public int getChannel()
   {
      return channel;
   }

   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
         return true;
      if(obj == null || ChannelAddress.class != obj.getClass())
         return false;
      ChannelAddress that = (ChannelAddress)obj;
      if(module != that.module)
         return false;
      return channel == that.channel;
   }

   @Override
   public int hashCode()
   {
      // For module 2 and channel 5 this gives (31 + 2) * 31 + 5 = 1028.
      int result = 31 + module;
      result = 31 * result + channel;
      return result;
   }

   public int getModule()
   {
      return module;
   }
}
