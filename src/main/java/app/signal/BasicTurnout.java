/*
 * A concrete train type that only forwards its constructor arguments.
 */
package app.signal;

public final class BasicTurnout extends AbstractTrain {

  public BasicTurnout(String id, String name, boolean infiniteDirection) {
    super(id, name, infiniteDirection);
  }
}
