/*
 * Lists stop-bit settings with numeric codes and display labels; code 3 stands for one and a half
 * bits. fromCode falls back to S1, and fromValue falls back to the receiving constant.
 */
package nl.gallafen.communication.serial;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ValueLookup;

/**
 * Stop bits setting of serial port adapters
 */
public enum StopBits implements ValueLookup<StopBits> {
  S1(1, "1 bit"),
  S2(2, "2 bits"),
  S1_5(3, "1.5 bit");

  public static final StopBits DEFAULT = S1;

  private static final EnumValueMap<StopBits> LOOKUP = EnumValueMap.of(values());

  public static StopBits fromCode(int value) {
    return LOOKUP.getOr(value, DEFAULT);
  }

  private final int value;
  private final String label;

  StopBits(int value, String label) {
    this.value = value;
    this.label = label;
  }

  public int getValue() {
    return value;
  }

  @Override
  public StopBits fromValue(int value) {
    return LOOKUP.getOr(value, this);
  }

  @Override
  public String toString() {
    // Returns the label, so S1_5 prints as "1.5 bit" rather than its constant name.
    return label;
  }

}
