/*
 * Gives empty bodies to BlockObserver's seven callbacks and to propertyChanged and released, each
 * called with the Locomotive4 block as source. Extending it lets a class handle, for example, only
 * onSignalChanged.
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
 * No-op BlockObserver; subclasses override only the callbacks they need.
 */
public abstract class BaseEventHandler implements BlockObserver {
  @Override
  public void propertyChanged(Locomotive4 source, BlockProperty key, Object oldValue) {
  }

  @Override
  public void released(Locomotive4 source) {
  }

  @Override
  public void onActivated(Locomotive4 source) {
  }

  /**
   * The EmptyAwareSet of connections goes unused here.
   */
  @Override
  public void onConnectionChanged(Locomotive4 source, EmptyAwareSet connections) {
  }

  @Override
  public void onFeedbackChanged(Locomotive4 source, TrackSide side) {
  }

  @Override
  public void onRouteChanged(Locomotive4 source, RollingStock train) {
  }

  @Override
  public void onSideInfoChanged(Locomotive4 source, TrainSequence trains) {
  }

  /**
   * The TrackSide and the SignalAspect come in one call, so each call reports the aspect on one
   * side of the block.
   */
  @Override
  public void onSignalChanged(Locomotive4 source, TrackSide side, SignalAspect aspect) {
  }

  @Override
  public void onStatusChanged(Locomotive4 source, BoosterState state) {
  }
}
