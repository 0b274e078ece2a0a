package app.pathing;

import app.layout.model2.RollingStock;
import app.layout.model2.RouteDirectionChange;
import app.layout.model2.RouteUtils2;
import app.layout.model2.TrackConnection;

/**
 * Pathing using dependent travel mode.
 */
public final class DependentPathFinder extends PathRequest {

  /**
   * If task was cancelled.
   */
  private volatile boolean cancelled2;

  /**
   * Create new pathfinder.
   *
   * @param generator the generator to use
   */
  protected DependentPathFinder(RouteController3 generator) {
    super(generator);
  }

  /**
   * Marks the request cancelled; findNode then returns null until findStart clears the flag.
   */
  @Override
  public void execute() {
    cancelled2 = true;
  }

  @Override
  public RouteBlock findNode(RollingStock rollingStock, boolean second) {
    // The volatile flag lets a cancel from another thread be seen here.
    if (cancelled2) {
      return null;
    }
    // descend to last relevant node
    TrackConnection startConn = RouteUtils2.getPathEnd(rollingStock,
        RouteDirectionChange.DEPENDENT, false);

    return RoutePathFinder.findRoute(rollingStock, startConn, second);
  }

  @Override
  public RouteBlock findStart(RollingStock rollingStock) {
    cancelled2 = false;
    TrackConnection startConn = RouteUtils2.getPathEnd(rollingStock,
        RouteDirectionChange.DEPENDENT, true);
    // The start search always allows a direction change.
    return RoutePathFinder.findRoute(rollingStock, startConn, true);
  }

}
