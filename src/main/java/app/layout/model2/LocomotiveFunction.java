package app.layout.model2;

/**
 * An element for a locomotive function.
 */
public final class LocomotiveFunction extends FunctionCommand<Train> {

  public LocomotiveFunction(Train rs, TrackStep e, int address) {
    super(rs, e, address);
  }

  @Override
  public ActionType createState() {
    return ActionType.LOCOMOTIVE_FUNCTION;
  }

  /**
   * Equality requires the exact class and then defers to sameItem from FunctionCommand.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || LocomotiveFunction.class != o.getClass())
      return false;
    return this.sameItem((LocomotiveFunction) o);
  }

  @Override
  public VehicleKind getPath() {
    return VehicleKind.LOCOMOTIVE;
  }
}
