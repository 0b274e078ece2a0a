package app.event.listener;

import app.layout.model2.AddressOptions;
import app.layout.model2.Block;
import app.layout.model2.DecoderProperty;

/**
 * Listener of one accessory block: range, options, state and target changes.
 */
public interface EngineListenerBase extends PropertyListener<Block, DecoderProperty> {
  void onOptionsChanged(Block source, AddressOptions options);

  void onRangeChanged(Block source, int min, int max);

  void onStateChanged(Block source);

  void onTargetChanged(Block source);
}
