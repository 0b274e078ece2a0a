/*
 * Gives empty bodies to IntersectionListener's onAction, onSide and onChange and to
 * propertyChanged and released, all with a RailDevice source, so a subclass overrides only what it
 * handles.
 */
package app.event.listener;

import app.layout.model2.IntersectionListener;
import app.layout.model2.PropertyKey3;
import app.layout.model2.RailDevice;
import app.layout.model2.TrackSide;
import app.layout.model2.TrackSignalSet;
import app.signal.CarList;

/**
 * No-op IntersectionListener; subclasses override only the callbacks they need.
 */
public abstract class ControllerListener implements IntersectionListener {
  @Override
  public void propertyChanged(RailDevice source, PropertyKey3 key, Object oldValue) {
  }

  @Override
  public void released(RailDevice source) {
  }

  @Override
  public void onAction(RailDevice origin, CarList newValue) {
  }

  @Override
  public void onSide(RailDevice origin, TrackSide side) {
  }

  /**
   * Passes a whole TrackSignalSet, while onSide passes a single TrackSide.
   */
  @Override
  public void onChange(RailDevice device, TrackSignalSet value) {
  }
}
