/*
 * Callbacks a Creator registry sends about its Locomotive train routes: one added or removed, one
 * redefined with the changed key and value, or the list changed as a whole.
 */
package app.event.listener;

import app.layout.model2.Creator;
import app.layout.model2.Locomotive;
import app.layout.model2.PropertyKey2;

/**
 * Listener of the train route registry.
 */
public interface TrainRouteListener extends BaseListener {
  void onAdded(Creator source, Locomotive trainRoute);

  void onRemoved(Creator source, Locomotive trainRoute);

  void onChanged(Creator source);

  void onDefinitionChanged(Creator source, Locomotive trainRoute, PropertyKey2 key, Object value);
}
