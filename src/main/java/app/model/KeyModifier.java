package app.model;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.ImmutableSet;
import app.collect.immutable.Messages;
import app.collect.immutable.PlatformInfo;
import app.collect.immutable.ValueLookup;

/**
 * Value 4 is unused, so the masks are 1, 2, 4, 8 and 32; ModifierSet stores these as bits.
 */
public enum KeyModifier implements ValueLookup<KeyModifier> {
  SHIFT(0, "shift"), //
  CONTROL(1, "ctrl"), //
  CMD(2, "cmd", PlatformInfo.getCurrent().getOsType().getShortcutKey()), //
  ALT(3, "alt"), //
  ALT_GRAPH(5, "algr", "AltGr");//

  private final int value;
  private final String keyName;
  private final String label;

  private final static EnumValueMap<KeyModifier> LOOKUP = EnumValueMap.of(values());

  KeyModifier(int value, String keyName) {
    this.value = value;
    this.keyName = keyName;
    // The label is looked up per constant, e.g. "item.key.modifier.shift"; CMD and ALT_GRAPH
    // supply theirs directly.
    this.label = Messages.translate("item.key.modifier." + name().toLowerCase());
  }
  
  KeyModifier(int value, String keyName, String label) {
    this.value = value;
    this.keyName = keyName;
    this.label = label;
  }

  /**
   * Returns all known key modifiers
   *
   * @return the key modifiers
   */
  public static ImmutableSet<KeyModifier> all() {
    return LOOKUP.getValues();
  }

  /**
   * Gets the key modifier from the specified value
   *
   * @param value the absolute value
   * @return the key modifier or null if not found
   */
  public KeyModifier fromValue(int value) {
    // Instance method: an unknown value returns the receiver itself.
    return LOOKUP.getOr(value, this);
  }

  public int getValue() {
    return value;
  }

  public String getLabel() {
    return label;
  }

  public String toString() {
    return label;
  }

  public String getKeyName() {
    return keyName;
  }

  public int getMask() {
    return 1 << value;
  }
}
