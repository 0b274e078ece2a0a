/*
 * Measurement types, each holding a stored integer and a description translated when the enum
 * loads. fromValue maps an integer back to a constant through a lookup built once in the static
 * block.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum MeasurementType implements ValueLookup<MeasurementType> {
   DEVICE(1, "interface.device"),
   DUO(2, "speed.measurements.type.duo"),
   CENTER(3, "speed.measurements.type.center");

   private static final EnumValueMap<MeasurementType> lookup;

   private final int value;
   private final String description;

   private MeasurementType(int value, String key) {
      this.value = value;
      this.description = Messages.translate(key);
   }

   public int getValue() {
      return this.value;
   }

   /**
    * DEVICE is the only constant for which this is false.
    */
   public boolean isDuoOrCenter() {
      return this == DUO || this == CENTER;
   }

   @Override
   public MeasurementType fromValue(int value) {
      // Unknown values fall back to the receiver. For example, DEVICE.fromValue(7) gives DEVICE,
      // and DEVICE.fromValue(2) gives DUO.
      return lookup.getOr(value, this);
   }

   public String toString() {
      return this.description;
   }

   static {
      // Runs after all constants exist, so values() is complete here.
      lookup = EnumValueMap.of(values());
   }
}
