/*
 * Callbacks a TrainBlockManager sends about its Locomotive4 blocks: one block added, removed or
 * redefined with its BlockProperty and value, its state changed with its TrainSequence, its
 * booster state, waits or wiring changed, or the whole set changed.
 */
package app.event.listener;

import app.layout.model2.BlockProperty;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrainBlockManager;
import app.layout.model2.TrainSequence;

/**
 * Listener of the block registry.
 */
public interface BlockListener extends BaseListener {
  void blockAdded(TrainBlockManager source, Locomotive4 block);

  void blockDefinitionChanged(TrainBlockManager source, Locomotive4 block, BlockProperty key, Object value);

  void blockRemoved(TrainBlockManager source, Locomotive4 block);

  void blockStateChanged(TrainBlockManager source, Locomotive4 block, TrainSequence trains);

  void blocksChanged(TrainBlockManager source);

  void boosterStateChanged(TrainBlockManager source, Locomotive4 block);

  void waitsChanged(TrainBlockManager source, Locomotive4 block);

  void wiredChanged(TrainBlockManager source, Locomotive4 block);
}
