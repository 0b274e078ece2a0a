/*
 * Gives empty bodies to the four BoosterListener callbacks; a subclass overrides only those it
 * handles.
 */
package app.event.listener;

import app.layout.model2.Booster;
import app.layout.model2.BoosterProperty;
import app.signal.BoosterManager;

/**
 * No-op BoosterListener; subclasses override only the callbacks they need.
 */
public abstract class BoosterListenerAdapter implements BoosterListener {
  @Override
  public void onAdded(BoosterManager source, Booster booster) {
  }

  /**
   * Names no booster, only the BoosterManager, unlike the other three callbacks.
   */
  @Override
  public void onChanged(BoosterManager source) {
  }

  @Override
  public void onDefinitionChanged(BoosterManager source, Booster booster, BoosterProperty key, Object value) {
  }

  @Override
  public void onRemoved(BoosterManager source, Booster booster) {
  }
}
