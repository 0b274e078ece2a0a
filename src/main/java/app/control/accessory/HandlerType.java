package app.control.accessory;

import app.collect.immutable.Messages;

/**
 * Enumerates the types of the hardware handlers.
 *
 * @see Handler
 */
public enum HandlerType {
  /** The unknown or undefined type. */
  UNKNOWN(-1, "???"),

  /** The generic turnout type. */
  TURNOUT(0, Messages.translate("turnout")),

  /** The generic signal type. */
  SIGNAL(1, Messages.translate("signal")),

  /** The generic effect type. */
  EFFECT(2, "Effect"),

  /** The generic special type. */
  SPECIAL(3, "Special");

  /**
   * The array is cached so that fromCode does not copy values() on every call.
   */
  private static final HandlerType[] VALUES = values();

  private final int code;
  private final String label;

  private HandlerType(int code, String label) {
    this.code = code;
    this.label = label;
  }

  public static final HandlerType fromCode(int code) {
    // The index is shifted by one because UNKNOWN (code -1) is declared first; code 1 maps to
    // index 2, SIGNAL. Codes above 3 give UNKNOWN.
    int index = code + 1;
    return (index < VALUES.length) ? VALUES[index] : UNKNOWN;
  }

  public boolean isSpecial() {
    return this == SPECIAL;
  }

  @Override
  public String toString() {
    return label;
  }
}
