/*
 * Holds one TrainState per rolling stock, matched by identity, in an immutable list. The list is
 * replaced as a whole under the instance lock, so the list returned by getInfos is a snapshot that
 * later changes do not alter. States are reset when they are cleared or removed.
 */
package app.signal;

import app.collect.immutable.ImmutableList;
import app.layout.model2.RollingStock;

public final class InfoCache {

  private ImmutableList<TrainState> infos = ImmutableList.empty();

  private TrainState findInfo(RollingStock app) {
    for (var info : getInfos()) {
      if (info.getTrain() == app) {
        return info;
      }
    }
    return null;
  }

  private int indexOfInfo(RollingStock app) {
    int i = 0;
    for (var info : getInfos()) {
      if (info.getTrain() == app) {
        return i;
      }
      i++;
    }
    return -1;
  }

  public synchronized ImmutableList<TrainState> getInfos() {
    return infos;
  }

  public synchronized void clearInfos() {
    for (var info : getInfos()) {
      info.reset();
    }
    infos = ImmutableList.empty();
  }

  public synchronized TrainState getOrAddInfo(RollingStock app) {
    // Finding and prepending happen under one lock, so the same train never gets two states.
    var info = findInfo(app);
    if (info == null) {
      info = new TrainState(app);
      // New states go to the front, so the most recent comes first.
      infos = infos.prepend(info);
    }
    return info;
  }

  public void removeInfo(RollingStock app) {
    TrainState info;
    synchronized (this) {
      int i = indexOfInfo(app);
      if (i >= 0) {
        info = infos.get(i);
        infos = infos.removeAt(i);
      } else {
        info = null;
      }
    }
    // The reset runs after the lock is released.
    if (info != null) {
      info.reset();
    }
  }

  @Override
  public String toString() {
    var b = new StringBuilder();
    b.append("Info for:");
    for (var info : getInfos()) {
      b.append('\n');
      info.appendDescription(b);
    }
    return b.toString();
  }
}
