package app.event.listener;

import app.layout.model2.Booster;
import app.layout.model2.BoosterProperty;

/**
 * Listener of one booster: details and metrics.
 */
public interface BoosterObserver extends PropertyListener<Booster, BoosterProperty> {
  void onDetails(Booster source);

  void onMetrics(Booster source);
}
