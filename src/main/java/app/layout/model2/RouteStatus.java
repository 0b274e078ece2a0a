/*
 * A single-constant value enum whose NONE label is translated from "route.none" when the class
 * initialises.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum RouteStatus implements ValueEnum<RouteStatus> {
  NONE(0, "route.none");

  private static final EnumValueMap<RouteStatus> LOOKUP = EnumValueMap.of(values());
  
  private final int value;
  private final String label;

  private RouteStatus(int value, String name) {
    this.value = value;
    this.label = Messages.translate(name);
  }

  @Override
  public int getValue() {
    return value;
  }

  @Override
  public RouteStatus fromValue(int index) {
    // Both a match and the fallback are NONE, the only constant, so every index resolves to NONE.
    return LOOKUP.getOr(index, NONE);
  }

  @Override
  public String toString() {
    return label;
  }

}
