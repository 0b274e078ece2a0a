/*
 * Keeps position markers in a deque sorted by their natural order, with at most one marker per
 * name, and hands out the markers a position has passed, starting from the head. Adding, shifting,
 * clearing and taking the markers all run under the instance lock.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.collect.immutable.ListDeque;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class CheckRegistry {

  private static final Logger LOGGER = Logger.getLogger(InterlockingBlock.class.getName());
  private final ListDeque<TrackMarker> checks;

  public CheckRegistry() {
    super();
    checks = ListDeque.empty();
  }

  private int indexOfCheck(String name) {
    int i = 0;
    for (var check : checks) {
      if (check.getName().equals(name)) {
        return i;
      }
      i++;
    }
    return -1;
  }

  /**
   * Stops at the first marker that has not been passed, so markers past it wait even if they would
   * pass. The markers that are taken are removed and returned in head order.
   */
  private synchronized ImmutableList<TrackMarker> takeReached(double m2) {
    ImmutableList<TrackMarker> pending = ImmutableList.empty();
    TrackMarker check;
    while ((check = checks.peek()) != null) {
      if (check.isPassedBy(m2)) {
        pending = pending.withAppended(checks.removeHead());
      } else {
        break;
      }
    }
    return pending;
  }

  public synchronized void addCheck(TrackMarker check2) {
    final String name = check2.getName();
    // limit to one check by name
    int nameIndex = indexOfCheck(name);
    // A negative result r encodes the insertion point as -r - 1. For example, -3 becomes 2.
    int realIndex = checks.binarySearch(check2, TrackMarker::compareTo);
    if (realIndex < 0) {
      // not found: use the insertion point
      realIndex = -realIndex - 1;
    }
    // When the old entry sits exactly where the new marker belongs, it is overwritten without any
    // reordering. A realIndex of zero or more means a name miss (-1) can never take this branch.
    if (nameIndex == realIndex) {
      // replace in place
      checks.set(realIndex, check2);
      if (!LOGGER.isLoggable(Level.FINE)) {
        return;
      }
      LOGGER.finer("Replace check " + name);
    } else {
      if (nameIndex >= 0) {
        // remove by name
        checks.remove(nameIndex);
        // Removing an entry that lies before the insertion point shifts that point down by one.
        // For example, with the old entry at 1 and an insert at 4, the insert goes to 3.
        if (nameIndex < realIndex) {
          realIndex--;
        }
        if (LOGGER.isLoggable(Level.FINER)) {
          LOGGER.finer("Remove old check " + name);
        }
      }
      checks.add(realIndex, check2);
      if (!LOGGER.isLoggable(Level.FINER)) {
        return;
      }
      LOGGER.finer("Add check " + name);
    }
  }

  public synchronized ImmutableList<TrackMarker> getChecks() {
    return ImmutableList.copyOfIndexed(checks);
  }

  /**
   * This method is not synchronized. The reached markers are taken under the lock, and their
   * actions then run outside it, so an action may add or clear markers here.
   */
  public void runReached(double m2) {
    var reached = takeReached(m2);
    for (var check : reached) {
      if (LOGGER.isLoggable(Level.FINE)) {
        LOGGER.fine(String.format("Check %s succeeded at position %.3f m", check.getName(), m2));
      }
      Runnable t = check.getAction();
      if (t != null) {
        t.run();
      }
    }
  }

  public synchronized void clearAll() {
    checks.clear();
  }

  /**
   * Replaces every marker with a copy shifted by deltaM, without re-sorting.
   */
  public synchronized void updateChecks(double deltaM) {
    for (int i = 0, size = checks.size(); i < size; i++) {
      TrackMarker c = checks.get(i);
      checks.set(i, c.offsetBy(deltaM));
    }
  }

  @Override
  public String toString() {
    return "Checks: " + getChecks();
  }
}
