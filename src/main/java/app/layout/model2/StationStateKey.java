/*
 * A reference to an accessory state that also carries a station, reported as the STATION_STATE
 * action and the STATION path. Equality requires the same class, the same base reference as judged
 * by isSameRef, and an equal station. The hash folds the station into the base hash so that it
 * agrees with equality.
 */
package app.layout.model2;

public final class StationStateKey extends ObjectRef<Accessory> {
  private final StationState station;

  public StationStateKey(Accessory operator, StationState station, int state) {
    super(operator, state);
    this.station = station;
  }

  @Override
  public ActionType createState() {
    return (ActionType.STATION_STATE);
  }

  @Override
  public boolean equals(Object other) {
    boolean b = false;
    if (this == other) {
      b = true;
    } else if (other != null) {
      if (StationStateKey.class == other.getClass()) {
        b = matchesKey((StationStateKey) other);
      }
    }
    return b;
  }

  @Override
  public final int hashCode() {
    // Folding the station in keeps apart keys that differ only in station. station must be
    // non-null, or both this method and matchesKey throw.
    return super.hashCode() * 31 + station.hashCode();
  }

  public final boolean matchesKey(StationStateKey other) {
    return isSameRef(other) && this.station.equals(other.station);
  }

  public StationState getStation() {
    return station;
  }

  /**
   * The target is a station.
   */
  @Override
  public VehicleKind getPath() {
    return VehicleKind.STATION;
  }
}
