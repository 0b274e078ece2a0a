package app.control.accessory;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * Encodes the type of the LoDi device.
 *
 * @see AccessoryController
 */
public enum DeviceType implements ValueLookup<DeviceType> {
  /** The Rektor type. */
  REKTOR(3, "LoDi-Rektor"),

  /** The Shift Commander type. */
  SC(9, "Shift-Commander"),

  /** The S88 Commander type. */
  S88C(10, "S88-Commander"),

  /** Specified when the type is unknown. */
  UNKNOWN(-1, "???");

  private static final EnumValueMap<DeviceType> LOOKUP = EnumValueMap.of(values());

  private final int value;
  private final String label;

  private DeviceType(int value, String label) {
    // Compared with the first INFO payload byte in LodiDevice.parseInfo.
    this.value = value;
    this.label = label;
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public DeviceType fromValue(int value) {
    // Falls back to the receiver, so REKTOR.fromValue(42) gives REKTOR.
    return LOOKUP.getOr(value, this);
  }

  @Override
  public String toString() {
    return label;
  }
}
