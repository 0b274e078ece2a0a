/*
 * A concrete route type that only forwards its three constructor arguments.
 */
package app.signal;

public final class SimpleTurnout extends TrainRouteBase {

  public SimpleTurnout(String name, String label, boolean deferEnabled) {
    super(name, label, deferEnabled);
  }
}
