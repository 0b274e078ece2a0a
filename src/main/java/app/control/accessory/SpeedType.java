package app.control.accessory;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * Enumerates the supported speed types.
 */
public enum SpeedType implements ValueLookup<SpeedType> {
  /** The fast speed type. */
  FAST(0),

  /** The default speed type. */
  DEFAULT(1),

  /** The slow speed type. */
  SLOW(2);

  private static final EnumValueMap<SpeedType> LOOKUP = EnumValueMap.of(values());

  private final int value;
  private final String label;

  private SpeedType(int value) {
    this.value = value;
    // The key is built from the lower-case name, for example "speed.type.slow", and is translated
    // once when the class initializes.
    this.label = Messages.translate("speed.type." + name().toLowerCase());
  }

  /**
   * Returns the matching type given the specified type code.
   *
   * @param value the type code (unknown codes map to default)
   * @return the matching speed type
   */
  public static SpeedType forValue(int value) {
    // Unknown codes give DEFAULT.
    return LOOKUP.getOr(value, DEFAULT);
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public SpeedType fromValue(int value) {
    // Unlike forValue, this falls back to the receiver instead of DEFAULT.
    return LOOKUP.getOr(value, this);
  }

  @Override
  public String toString() {
    return label;
  }
}
