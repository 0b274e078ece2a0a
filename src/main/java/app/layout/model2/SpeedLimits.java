/*
 * An immutable list of per-state speed entries that answers which speed restriction applies to a
 * given state. An empty list is always the shared EMPTY instance, and equality compares list
 * contents.
 */
package app.layout.model2;

import app.collect.immutable.ImmutableList;

public final class SpeedLimits {
  public static final SpeedLimits EMPTY = new SpeedLimits(ImmutableList.empty());
  
  private final ImmutableList<StateSpeed> speeds;

  private SpeedLimits(ImmutableList<StateSpeed> speeds) {
    this.speeds = speeds;
  }

  public static final SpeedLimits of(ImmutableList<StateSpeed> speeds) {
    // Empty input reuses EMPTY, and the constructor is private, so every instance built without
    // speeds is EMPTY.
    return speeds.isEmpty() ? EMPTY : new SpeedLimits(speeds);
  }

  public SpeedRestriction limitFor(ObjectType state) {
    // The first entry whose state equals the argument wins, so later entries with a duplicate
    // state are ignored. No match, including an empty list, gives UNRESTRICTED.
    for (StateSpeed speed : speeds) {
      if (speed.getState().equals(state)) {
        return speed.getSpeed();
      }
    }
    return SpeedRestriction.UNRESTRICTED;
  }

  public ImmutableList<StateSpeed> getSpeeds() {
    return speeds;
  }

  public boolean hasSpeeds() {
    return !speeds.isEmpty();
  }

  @Override
  public boolean equals(Object other) {
    boolean b = false;
    if (this == other) {
      b = true;
    } else if (other != null) {
      if (SpeedLimits.class == other.getClass()) {
        b = speeds.contentEquals(((SpeedLimits)other).speeds);
      }
    }
    return b;
  }
  
  @Override
  public int hashCode() {
    return speeds.hashCode();
  }

  @Override
  public String toString() {
    return "Speeds=" + speeds;
  }
}
