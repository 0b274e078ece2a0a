/*
 * Keeps a train's block tracker in step with its permissions: each permissions change updates the
 * tracker, and when the tracker's handler reports a release, the issuer is removed from the
 * permissions.
 */
package app.signal;

import app.event.listener.BaseEventHandler;
import app.layout.model2.ActionSet;
import app.layout.model2.Locomotive4;
import app.layout.model2.TrainProperty;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A train that tracks its blocks.
 */
public final class BlockTrackingTrain extends AbstractTrain {

  private static final Logger LOG
          = Logger.getLogger(BlockTrackingTrain.class.getName());

  /**
   * Tracker whose released callback drops the issuing element from this train's permissions.
   */
  private final TrainListener blockTracker = new TrainListener(new BaseEventHandler() {

    @Override
    public void released(Locomotive4 issuer) {
      handleEvent(issuer);
    }
  });

  public BlockTrackingTrain(String id, String name, boolean alive) {
    super(id, name, alive);
  }

  private void onBlocksChanged(ActionSet before, ActionSet after) {
    if (blockTracker.update(after, null)) {
      if (LOG.isLoggable(Level.FINER)) {
        LOG.finer("Blocks changed for train " + getName());
      }
    }
  }

  void handleEvent(Locomotive4 issuer) {
    setPermissions(getPermissions().without(issuer));
  }

  @Override
  protected void onValueChanged(TrainProperty type, Object oldValue) {
    // Only permission changes reach the tracker; the superclass still sees every change
    // afterwards.
    if (type == TrainProperty.PERMISSIONS) {
      onBlocksChanged((ActionSet) oldValue, getPermissions());
    }
    super.onValueChanged(type, oldValue);
  }

  @Override
  public void refresh() {
    // Clears tracked state before the superclass refresh.
    blockTracker.clear();
    super.refresh();
  }
}
