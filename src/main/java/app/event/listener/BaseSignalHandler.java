/*
 * Gives empty bodies to the eight callbacks LocomotiveChangeListener declares and to
 * propertyChanged and released, each with a Train source, so a subclass overrides only the ones it
 * uses.
 */
package app.event.listener;

import app.layout.model2.Direction;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Train;

/**
 * No-op LocomotiveChangeListener; subclasses override only the callbacks they need.
 */
public abstract class BaseSignalHandler implements LocomotiveChangeListener {
  @Override
  public void propertyChanged(Train source, LocomotiveProperty key, Object oldValue) {
  }

  @Override
  public void released(Train source) {
  }

  @Override
  public void onDecoderStepChanged(Train source, int step) {
  }

  @Override
  public void onDirectionChanged(Train source, Direction direction) {
  }

  @Override
  public void onFunctionChanged(Train source, int function) {
  }

  @Override
  public void onLimitsChanged(Train source) {
  }

  /**
   * Gives the new value and the previous one, while onLimitsChanged gives neither.
   */
  @Override
  public void onLimitsSet(Train source, int value, int previousValue) {
  }

  @Override
  public void onSpeedChanged(Train source, float speed) {
  }

  @Override
  public void onStateChanged(Train source) {
  }

  @Override
  public void onStopped(Train source) {
  }
}
