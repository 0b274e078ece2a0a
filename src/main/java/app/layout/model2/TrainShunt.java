/*
 * A typed connection for rolling stock with a speed limit and a state, reported as the TRAIN path
 * and the TRAIN_SHUNT action.
 */
package app.layout.model2;

public final class TrainShunt extends TypedConnection<RollingStock> {

  public TrainShunt(RollingStock rollingStock, SpeedLimit2 speedLimit, int state) {
    super(rollingStock, speedLimit, state);
  }

  @Override
  public VehicleKind getPath() {
    return VehicleKind.TRAIN;
  }

  @Override
  public ActionType createState() {
    return (ActionType.TRAIN_SHUNT);
  }

  @Override
  public boolean equals(Object other) {
    boolean b = false;
    if (this == other) {
      b = true;
    } else if (other != null) {
      // Equality requires the exact class and then defers to sameConnector. This class defines no
      // hashCode, so hashing comes from the superclass.
      if (TrainShunt.class == other.getClass()) {
        b = sameConnector((TrainShunt) other);
      }
    }
    return b;
  }
}
