package app.event.listener;

import app.layout.model2.EntryFactory;
import app.layout.model2.LocomotiveProperty;
import app.layout.model2.Train;

/**
 * Listener of the locomotive registry; range changes come through TileListener.
 */
public interface LocomotiveObserver extends TileListener {
  void onAdded(EntryFactory source, Train loco);

  void onChanged(EntryFactory source);

  void onDefinitionChanged(EntryFactory source, Train loco, LocomotiveProperty key, Object value);

  void onRemoved(EntryFactory source, Train loco);
}
