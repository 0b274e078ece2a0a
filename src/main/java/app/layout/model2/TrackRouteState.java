/*
 * A two-state value enum for a track route, with labels translated from "trackroute.state." plus
 * the lower-case name when the class initialises.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum TrackRouteState implements ValueLookup<TrackRouteState> {

  INACTIVE(0),
  ACTIVE(1);

  private static final EnumValueMap<TrackRouteState> LOOKUP = EnumValueMap.of(values());

  private final int value;
  private final String label;

  private TrackRouteState(int value) {
    this.value = value;
    this.label = Messages.translate("trackroute.state." + name().toLowerCase());
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public TrackRouteState fromValue(int index) {
    // The receiver is the fallback for a value with no constant, so INACTIVE.fromValue(7) and
    // ACTIVE.fromValue(7) can differ.
    return LOOKUP.getOr(index, this);
  }

  public boolean isActive() {
    return this == ACTIVE;
  }

  @Override
  public String toString() {
    return label;
  }
}
