/*
 * Four callbacks a BoosterManager sends: one Booster added, removed or redefined with its
 * BoosterProperty and value, or the whole list changed.
 */
package app.event.listener;

import app.layout.model2.Booster;
import app.layout.model2.BoosterProperty;
import app.signal.BoosterManager;

/**
 * Listener of the booster registry.
 */
public interface BoosterListener extends BaseListener {
  void onAdded(BoosterManager source, Booster booster);

  void onChanged(BoosterManager source);

  void onDefinitionChanged(BoosterManager source, Booster booster, BoosterProperty key, Object value);

  void onRemoved(BoosterManager source, Booster booster);
}
