/*
 * Empty bodies for the LocomotiveObserver callbacks: a Train added, removed or redefined in an
 * EntryFactory, a general change, and a range change from an Accessory. Subclasses override only
 * what they need.
 */
package app.event.listener;

import app.layout.model2.EntryFactory;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Train;
import app.station.Accessory;

/**
 * No-op LocomotiveObserver; subclasses override only the callbacks they need.
 */
public abstract class TrainEventListener implements LocomotiveObserver {
  @Override
  public void onAdded(EntryFactory source, Train loco) {
  }

  @Override
  public void onChanged(EntryFactory source) {
  }

  @Override
  public void onDefinitionChanged(EntryFactory source, Train loco, LocomotiveProperty key, Object value) {
  }

  @Override
  public void onRemoved(EntryFactory source, Train loco) {
  }

  /**
   * The min, max and value come from an Accessory rather than the EntryFactory, and are ignored
   * here.
   */
  @Override
  public void onRangeChanged(Accessory source, int min, int max, int value) {
  }
}
