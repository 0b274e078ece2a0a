package app.layout.model2;

/**
 * An element for a locomotive function.
 */
public final class LocomotiveFunction extends ElementBase<Train> {

  public LocomotiveFunction(Train rs, TrackStep e, int address) {
    super(rs, e, address);
  }

  @Override
  public ActionType kind() {
    return ActionType.LOCOMOTIVE_FUNCTION;
  }

  /**
   * Equality requires the exact class and then defers to isSame from ElementBase.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || LocomotiveFunction.class != o.getClass())
      return false;
    return this.isSame((LocomotiveFunction) o);
  }

  @Override
  public VehicleKind group() {
    return VehicleKind.LOCOMOTIVE;
  }
}
