/*
 * Four callbacks an ItemManager sends about its TrainController track routes: one added, removed
 * or changed with its PropertyType and value, or the whole set changed.
 */
package app.event.listener;

import app.layout.model2.ItemManager;
import app.layout.model2.PropertyType;
import app.layout.model2.TrainController;

/**
 * Listener of the track route registry.
 */
public interface ItemListener extends BaseListener {
  void onChanged(ItemManager source);

  void onItemAdded(ItemManager source, TrainController trackRoute);

  void onItemChanged(ItemManager source, TrainController trackRoute, PropertyType key, Object value);

  void onItemRemoved(ItemManager source, TrainController trackRoute);
}
