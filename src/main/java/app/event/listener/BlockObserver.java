/*
 * Callbacks one Locomotive4 block sends, beside PropertyListener's BlockProperty changes. Feedback
 * and signal changes name a TrackSide, route changes a RollingStock, connection changes an
 * EmptyAwareSet and status changes a BoosterState, while onActivated carries only the block.
 */
package app.event.listener;

import app.layout.model2.BlockProperty;
import app.layout.model2.BoosterState;
import app.layout.model2.EmptyAwareSet;
import app.layout.model2.Locomotive4;
import app.layout.model2.RollingStock;
import app.layout.model2.SignalAspect;
import app.layout.model2.TrackSide;
import app.layout.model2.TrainSequence;

/**
 * Listener of one block: status, signal, feedback, route, connection and side changes.
 */
public interface BlockObserver extends PropertyListener<Locomotive4, BlockProperty> {
  void onActivated(Locomotive4 source);

  void onConnectionChanged(Locomotive4 source, EmptyAwareSet connections);

  void onFeedbackChanged(Locomotive4 source, TrackSide side);

  void onRouteChanged(Locomotive4 source, RollingStock train);

  void onSideInfoChanged(Locomotive4 source, TrainSequence trains);

  void onSignalChanged(Locomotive4 source, TrackSide side, SignalAspect aspect);

  void onStatusChanged(Locomotive4 source, BoosterState state);
}
