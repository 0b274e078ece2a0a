/*
 * Device settings for the module controller. Each option is an integer or boolean config variable
 * whose default is passed by both its getter and its setter, so changing a default means editing
 * both. It also fixes what the station may ask of the device: feedback controls only, packets of
 * 128 and a default limit of 29. It builds a ModuleController2 handler over a given stream.
 */
package accessory.pm32;

import app.layout.model2.ControlType;
import loco.protocol.AddressInfo;
import app.model.GroupMode;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public class DeviceConfig extends ChannelConfig
{
   private final GroupMode groupMode;

   public DeviceConfig(ControlHandler handler, GroupMode groupMode)
   {
      // Uses an interval of 5 rather than the base default of 20.
      super(handler, 5);
      this.groupMode = groupMode;
   }

   public int getFlashPeriod()
   {
      return getIntValue(ConfigVariable.FLASH_PERIOD, 15);
   }

   public int getHfiLevel()
   {
      return getIntValue(ConfigVariable.HFI_LEVEL, 11);
   }

   public boolean isDc3Rail()
   {
      return getBoolValue(ConfigVariable.DC_3RAIL, false);
   }

   public boolean isInvertPolarity()
   {
      return getBoolValue(ConfigVariable.INVERT_POLARITY, false);
   }

   public void setDc3Rail(boolean dc3Rail)
   {
      setBoolOption(ConfigVariable.DC_3RAIL, dc3Rail, false);
   }

   public void setFlashPeriod(int flashPeriod)
   {
      setIntOption(ConfigVariable.FLASH_PERIOD, flashPeriod, 15);
   }

   public void setHfiLevel(int hfiLevel)
   {
      setIntOption(ConfigVariable.HFI_LEVEL, hfiLevel, 11);
   }

   public void setInvertPolarity(boolean invertPolarity)
   {
      setBoolOption(ConfigVariable.INVERT_POLARITY, invertPolarity, false);
   }

   public final void setLongAddressOffset(int longAddressOffset)
   {
      setIntOption(ConfigVariable.LONG_ADDRESS_OFFSET, longAddressOffset, 128);
   }

   public final int getLongAddressOffset()
   {
      return getIntValue(ConfigVariable.LONG_ADDRESS_OFFSET, 128);
   }

   @Override
   public boolean isSupported(ControlType controlType)
   {
      // Only control types for which isFeedbacks is true are accepted.
      return controlType.isFeedbacks();
   }

   @Override
   public final int getMaxPacketSize()
   {
      return 128;
   }

   @Override
   public AccessoryHandler createHandler(DuplexStream stream)
   {
      return new ModuleController2(stream, this);
   }

   @Override
   public int getDefaultLimit(AddressInfo addressInfo)
   {
      // Returns the same value for every address; the argument is not read.
      return 29;
   }
}
