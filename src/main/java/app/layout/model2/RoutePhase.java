/*
 * Three route phases, each with a numeric value and a label translated from "route." plus its
 * lower-case name when the enum initialises.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum RoutePhase implements ValueLookup<RoutePhase> {
  START(0),
  FINISH(1),
  STOP(2);

  private static final EnumValueMap<RoutePhase> lookup = EnumValueMap.of(values());

  private final int value;
  private final String label;

  private RoutePhase(int value) {
    this.value = value;
    this.label = Messages.translate("route." + name().toLowerCase());
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public RoutePhase fromValue(int index) {
    // The receiver is passed as the fallback to getOr, so the result for a value with no phase
    // depends on which constant is asked.
    return lookup.getOr(index, this);
  }

  @Override
  public String toString() {
    return label;
  }
}
