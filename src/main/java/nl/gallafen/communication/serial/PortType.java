/*
 * Lists serial port kinds, each with a numeric code. fromCode maps a code back to its constant and
 * falls back to UNKNOWN, while fromValue falls back to the constant it is called on.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * Type of serial port.
 */
public enum PortType implements ValueLookup<PortType> {
  RS232(0),
  FTDI(1),
  NETWORK(10),
  UNKNOWN(- 1);

  private static final EnumValueMap<PortType> LOOKUP = EnumValueMap.of(values());

  public static PortType fromCode(int value) {
    return LOOKUP.getOr(value, UNKNOWN);
  }

  private final int value;

  private PortType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  @Override
  public PortType fromValue(int value) {
    return LOOKUP.getOr(value, this);
  }

}
