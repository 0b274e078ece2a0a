/*
 * Gives empty bodies for the block callbacks of EngineListenerBase: property changes, release,
 * address options, range, state and target. A subclass overrides only the events it handles, and
 * the callbacks left as they are here drop the event.
 */
package app.event.listener;

import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.DecoderProperty;

/**
 * No-op EngineListenerBase; subclasses override only the callbacks they need.
 */
public abstract class OptionListener implements EngineListenerBase {
  @Override
  public void propertyChanged(Block source, DecoderProperty key, Object oldValue) {
  }

  @Override
  public void released(Block source) {
  }

  @Override
  public void onOptionsChanged(Block source, AddressOptions options) {
  }

  @Override
  public void onRangeChanged(Block source, int min, int max) {
  }

  @Override
  public void onStateChanged(Block source) {
  }

  @Override
  public void onTargetChanged(Block source) {
  }
}
