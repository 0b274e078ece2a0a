/*
 * Gives empty bodies to the eight BlockListener callbacks, so a listener of the block registry can
 * extend it and override, for example, only blockAdded and blockRemoved.
 */
package app.event.listener;

import app.layout.model2.BlockProperty;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrainBlockManager;
import app.layout.model2.TrainSequence;

/**
 * No-op BlockListener; subclasses override only the callbacks they need.
 */
public abstract class BlockListenerAdapter implements BlockListener {
  @Override
  public void blockAdded(TrainBlockManager source, Locomotive4 block) {
  }

  @Override
  public void blockDefinitionChanged(TrainBlockManager source, Locomotive4 block, BlockProperty key, Object value) {
  }

  @Override
  public void blockRemoved(TrainBlockManager source, Locomotive4 block) {
  }

  /**
   * The only callback here that also receives the block's TrainSequence.
   */
  @Override
  public void blockStateChanged(TrainBlockManager source, Locomotive4 block, TrainSequence trains) {
  }

  /**
   * Names no block, only the source, unlike the other seven callbacks.
   */
  @Override
  public void blocksChanged(TrainBlockManager source) {
  }

  @Override
  public void boosterStateChanged(TrainBlockManager source, Locomotive4 block) {
  }

  @Override
  public void waitsChanged(TrainBlockManager source, Locomotive4 block) {
  }

  @Override
  public void wiredChanged(TrainBlockManager source, Locomotive4 block) {
  }
}
