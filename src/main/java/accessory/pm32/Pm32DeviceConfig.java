/*
 * DeviceConfig whose sessions are RelayDevice instances; it offers the same six output types for
 * every device type.
 */
package accessory.pm32;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.DeviceType;
import app.model.GroupMode;
import app.station.ControlHandler;
import app.station.DelayedCommandListener;

public final class Pm32DeviceConfig extends DeviceConfig
{
   private final static ImmutableSet<AccessoryOutputType> SUPPORTED_MODELS =
      ImmutableSet.of(AccessoryOutputType.PM32, AccessoryOutputType.OM32,
         AccessoryOutputType.OM32_PULSE, AccessoryOutputType.OC32, AccessoryOutputType.OC32X,
         AccessoryOutputType.RMH);

   public Pm32DeviceConfig(ControlHandler handler, GroupMode groupMode)
   {
      super(handler, groupMode);
   }

   @Override
   public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType deviceType)
   {
      // The device type is not read.
      return SUPPORTED_MODELS;
   }

   @Override
   public DelayedCommandListener createSession()
   {
      // A new RelayDevice is created on each call, bound to this config.
      return new RelayDevice(this);
   }
}
