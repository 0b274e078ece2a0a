/*
 * Holds the CAN station options stored in the base class's config variables, and creates a
 * CanController for a stream. The defaults are 250 for the event interval, 0 for the transmission
 * interval and true for resetting loco directions.
 */
package app.central;

import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import loco.protocol.AddressInfo;
import loco.protocol.MotorolaAddress;

public final class CanSettings extends BaseAccessory {
   public CanSettings(ControlHandler registry) {
      super(registry);
   }

   public int getEventInterval() {
      return getIntValue(ConfigVariable.EVENT_INTERVAL, 250);
   }

   public int getTransmissionInterval() {
      return getIntValue(ConfigVariable.TRANSMISSION_INTERVAL, 0);
   }

   public boolean isResetLocDirection() {
      return getBoolValue(ConfigVariable.RESET_LOC_DIRECTION, true);
   }

   public void setEventInterval(int eventInterval) {
      setIntOption(ConfigVariable.EVENT_INTERVAL, eventInterval, 250);
   }

   public void setTransmissionInterval(int value) {
      setIntOption(ConfigVariable.TRANSMISSION_INTERVAL, value, 0);
   }

   @Override
   public int getSupportedSteps(AddressInfo protocol) {
      // Only the C90X protocol gets its own number as the step count; every other protocol gets
      // 14.
      return protocol == MotorolaAddress.C90X ? protocol.number() : 14;
   }

   @Override
   public boolean isSupported(ControlType type) {
      // Only control types with feedbacks are supported.
      return type.isFeedbacks();
   }

   @Override
   public int getMaxPacketSize() {
      return 64;
   }

   @Override
   public AccessoryHandler createHandler(DuplexStream stream) {
      return new CanController(stream, this);
   }

   @Override
   public int getDefaultLimit(AddressInfo protocol) {
      return 5;
   }
}
