/*
 * Places named position markers ahead of or behind a train's lead locomotive and keeps them in a
 * CheckRegistry. Speed updates shift the markers, and runChecks fires the ones a given position
 * has passed.
 */
package app.signal;

import app.collect.immutable.LengthUnit;
import app.layout.model2.RollingStock;

public final class CheckManager implements SpeedController {

  private final RollingStock app;
  private final CheckRegistry registry;

  public CheckManager(RollingStock block) {
    super();
    this.app = block;
    this.registry = new CheckRegistry();
  }

  @Override
  public TrackMarker scheduleTask(String name, float metres, Runnable action) {
    var next = app.getRoute().getLeadLocomotive();
    // Callers must handle a null result.
    if (next == null) {
      // Without a lead locomotive nothing is scheduled, and null is returned.
      return null;
    }
    var dir = next.getDirection();
    double m2 = next.getPosition().getPosition();
    double metres2 = LengthUnit.DEFAULT.toMetres(metres);
    TrackMarker check;
    // Backward travel puts the marker behind the locomotive. For example, at 100 m with an offset
    // that converts to 5 m, it lands at 95 m instead of 105 m.
    if (dir.isBackward()) {
      check = new TrackMarker(name, m2 - metres2, false, action);
    } else {
      check = new TrackMarker(name, m2 + metres2, true, action);
    }
    // A marker with no action is still returned but is never registered, so it never runs.
    if (action != null) {
      registry.addCheck(check);
    }
    return check;
  }

  @Override
  public void setSpeed(double speed) {
    // A zero speed leaves every marker where it is.
    if (speed != 0) {
      registry.updateChecks(speed);
    }
  }

  public void runChecks(double x) {
    registry.runReached(x);
  }

  public void reset() {
    clearChecks();
  }

  public void clearChecks() {
    registry.clearAll();
  }
}
