/*
 * Base for per-channel device settings. The channel and the maximum queue count are stored as
 * integer config variables through the inherited accessors, with an interval of 20 unless a
 * subclass passes its own.
 */
package accessory.pm32;

import app.station.ConfigVariable;
import app.station.ControlHandler;

public abstract class ChannelConfig extends IntervalSettingBase
{

   public ChannelConfig(ControlHandler handler)
   {
      this(handler, 20);
   }

   protected ChannelConfig(ControlHandler handler, int interval)
   {
      super(handler, interval);
   }

   public final int getChannel()
   {
      // Returns -1 when no channel has been set.
      return getIntValue(ConfigVariable.CHANNEL, -1);
   }

   public final int getMaximumQueueCount()
   {
      return getIntValue(ConfigVariable.MAXIMUM_QUEUE_COUNT, 0);
   }

   public final void setChannel(int channel)
   {
      setIntOption(ConfigVariable.CHANNEL, channel, -1);
   }

   public final void setMaximumQueueCount(int queueCount)
   {
      setIntOption(ConfigVariable.MAXIMUM_QUEUE_COUNT, queueCount, 0);
   }
}
