package app.model;

import app.collect.immutable.Comparisons;
import app.collect.immutable.ParseUtil;

/**
 * Represents a set of KeyModifiers
 */
public final class ModifierSet implements Comparable<ModifierSet> {
  /**
   * Shared instance for no modifiers; fromBits and parse return it whenever the bits are 0.
   */
  private static final ModifierSet EMPTY = new ModifierSet(0);
  /**
   * Bit positions follow KeyModifier.getMask. Unknown bits are kept and count for equality and
   * ordering, but not for has or the string forms.
   */
  private final int bits;

  /**
   * Initializes a new instance of the {@link ModifierSet} class.
   *
   * @param bits the bit set
   */
  private ModifierSet(int bits) {
    this.bits = bits;
  }

  /**
   * Gets the modifier set from the specified modifier information
   *
   * @param shift    the shift modifier
   * @param control  the control modifier
   * @param cmd      the cmd modifier
   * @param alt      the alt modifier
   * @param altgraph the altgraph modifier
   * @return the modifier set instance
   */
  public final static ModifierSet of(boolean shift, boolean control, boolean cmd, boolean alt, boolean altgraph) {
    int bits = 0;
    if (shift) {
      bits |= KeyModifier.SHIFT.getMask();
    }
    if (control) {
      bits |= KeyModifier.CONTROL.getMask();
    }
    if (cmd) {
      bits |= KeyModifier.CMD.getMask();
    }
    if (alt) {
      bits |= KeyModifier.ALT.getMask();
    }
    if (altgraph) {
      bits |= KeyModifier.ALT_GRAPH.getMask();
    }
    return fromBits(bits);
  }

  /**
   * Gets the ModifierSet from the specified bit set
   *
   * @param bits the bit set
   * @return the modifier set instance
   */
  public final static ModifierSet fromBits(int bits) {
    if (bits == 0) {
      return EMPTY;
    }
    return new ModifierSet(bits);
  }

  /**
   * Parses a modifier set from a String value
   * 
   * @param modifiers the modifiers to parse
   * @return the modifier set
   */
  public final static ModifierSet parse(String modifiers) {
    if (modifiers == null || modifiers.isEmpty()) {
      return EMPTY;
    }
    int bits = 0;
    for (KeyModifier mod : KeyModifier.all()) {
      // Substring match on key names, in any order and with any separator: "shift+ctrl" gives 3.
      if (modifiers.contains(mod.getKeyName())) {
        bits |= mod.getMask();
      }
    }
    // The number is used only when no key name matched, so "9" gives SHIFT and ALT; a parsed
    // result of 0 ends as EMPTY.
    if (bits == 0) {
      // fall back to integral value string
      bits = ParseUtil.parseInt(modifiers, 0);
      if (bits == 0) {
        return EMPTY;
      }
    }
    return new ModifierSet(bits);
  }

  /**
   * Gets a value indicating whether the modifiers are equal
   *
   * @param other the other modifiers
   * @return whether the modifiers are equal
   */
  public boolean sameModifiers(ModifierSet other) {
    return this.bits == other.bits;
  }

  /**
   * Gets a value indicating whether the modifier set contains the specified
   * key modifier
   *
   * @param modifier the modifier to check
   * @return whether the modifier is present
   */
  public boolean has(KeyModifier modifier) {
    return (this.bits & modifier.getMask()) != 0;
  }

  /**
   * Gets a value indicating whether no modifiers are set
   *
   * @return whether there are no modifiers set
   */
  public boolean isEmpty() {
    return this.bits == 0;
  }

  /**
   * Returns a human-readable representation of the key modifiers
   *
   * @return the string representation, e.g. "shift+ctrl"
   */
  public String toKeyString() {
    // Joins key names with '+' in the order KeyModifier.all yields them, e.g. "shift+ctrl".
    if (isEmpty()) {
      return "";
    }
    StringBuilder keyString = new StringBuilder();
    for (KeyModifier modifier : KeyModifier.all()) {
      if (has(modifier)) {
        if (keyString.length() > 0) {
          keyString.append('+');
        }
        keyString.append(modifier.getKeyName());
      }
    }
    return keyString.toString();
  }

  /*
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other == null || ModifierSet.class != other.getClass()) {
      return false;
    }
    return sameModifiers((ModifierSet)other);
  }

  /*
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    return this.bits;
  }

  /**
   * Appends the key modifier names to the builder
   *
   * @param builder the string builder
   * @param separator the separator to use between modifiers
   */
  public void appendNames(StringBuilder builder, String separator) {
    for (KeyModifier modifier : KeyModifier.all()) {
      if (has(modifier)) {
        // The check uses the builder's whole length, so text already in it gets a separator before
        // the first name.
        if (builder.length() > 0) {
          builder.append(separator);
        }
        builder.append(modifier.getLabel());
      }
    }
  }

  /*
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(ModifierSet other) {
    // Orders by raw bit value, which agrees with equals.
    return Comparisons.compareInt(this.bits, other.bits);
  }

  /*
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Uses translated labels joined by ", ", unlike toKeyString, which uses key names.
    if (isEmpty()) {
      return "";
    }
    StringBuilder builder = new StringBuilder();
    appendNames(builder, ", ");
    return builder.toString();
  }
}
