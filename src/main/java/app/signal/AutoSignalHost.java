package app.signal;

import app.event.listener.EmptyListener;
import app.event.listener.ItemChangeListener;
import app.layout.model2.BlockFlag;
import app.layout.model2.LayoutEditor;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrackSide;

public final class AutoSignalHost extends BlockManager {
  
  private final ItemChangeListener listener = new EmptyListener() {
    
    /**
     * Re-applies the automatic signals of all blocks.
     *
     * @param source the notifying editor
     */
    @Override
    public void onMoved(final LayoutEditor source) {
      enableAutoSignals();
    }
    
  };

  /**
   * @param provider the construction helper
   */
  public AutoSignalHost(final ComponentProvider provider) {
    super(provider);
    
    // Any move reported by the auxiliary re-applies the automatic signals of every block.
    getEditor().addItemChangeListener(listener);
  }

  /**
   * Updates the signals on both track sides of all blocks with the {@code autoSignals}
   * feature.
   */
  final void enableAutoSignals() {
    for (final var block : getSnapshot()) {
      if (block.hasFlag(BlockFlag.AUTO_SIGNALS)) {
        // The cast assumes every block with the auto-signals flag is an InterlockingBlock. Any
        // other block type fails here.
        final var track = (InterlockingBlock) block;
        
        track.updateSignalsFor(TrackSide.BOTH);
      }
    }
  }
  
  @Override
  public void close() {
    super.close();
    
    getEditor().removeItemChangeListener(listener);
  }
  
  /**
   * Creates a new block.
   * 
   * @param identifier the unique identifier of the block
   * @param description the optional description of the block
   * @return the block
   */
  @Override
  public Locomotive4 getTrainBlock(final String identifier, final String description) {
    return new InterlockingBlock(identifier, description);
  }

  /**
   * @param block the newly added item
   */
  @Override
  protected final void afterBlockAdded(final Locomotive4 block) {
    // Blocks that are not InterlockingBlocks are added without a state refresh.
    if (block instanceof InterlockingBlock) {
      final var track = (InterlockingBlock) block;
      
      track.refreshState();
    }
  }

  @Override
  protected final void afterBlocksReplaced() {
    final var blocks = getSnapshot();

    // Every block's side state is reset before any interlocking starts, so no start reads stale
    // state from another block. The casts rely on getTrainBlock creating only InterlockingBlocks.
    for (final var block : blocks) {
      ((InterlockingBlock) block).resetSideState();
    }

    // now restart all interlockings
    for (final var block : blocks) {
      ((InterlockingBlock) block).start();
    }
  }
}
