package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * The priority of a train.
 */
public enum Priority implements ValueLookup<Priority> {
  /** The high priority. */
  P1(1, "high"),
  /**
   * A lower number means a higher priority: P1 is high and P9 is low.
   */
  P2(2),
  P3(3),
  P4(4),
  P5(5),
  P6(6),
  P7(7),
  P8(8),
  /** The low priority. */
  P9(9, "low");

  /** The default value. */
  public static final Priority DEFAULT = P5;

  private static final EnumValueMap<Priority> LOOKUP = EnumValueMap.of(values());

  private final int value;

  private final String label;

  /**
   * Unlabelled priorities show only the number, such as "3".
   */
  Priority(int priority) {
    this.value = priority;
    this.label = Integer.toString(value);
  }

  Priority(int priority, String key) {
    this.value = priority;
    // Labels read as the number, then " = ", then the translated text of key "priority.high" or
    // "priority.low".
    this.label = priority + " = " + Messages.translate("priority." + key);
  }

  /**
   * Returns the priority for the given value, or the default value if the given value is
   * not a valid value.
   *
   * @param value the priority value
   * @return the priority
   */
  public static Priority ofValue(int value) {
    // An unknown value gives P5, while fromValue falls back to the receiver instead.
    return LOOKUP.getOr(value, DEFAULT);
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public Priority fromValue(int value) {
    return LOOKUP.getOr(value, this);
  }

  @Override
  public String toString() {
    return label;
  }
}
