/*
 * Four callbacks a CarRouteCollection sends about its Locomotive2 car routes: one added, removed
 * or redefined with its ActionProperty and value, or the whole collection changed.
 */
package app.event.listener;

import app.layout.model2.ActionProperty;
import app.layout.model2.Locomotive2;
import app.signal.CarRouteCollection;

/**
 * Listener of the car route registry.
 */
public interface CarRouteVisitor extends BaseListener {
  void carRouteAdded(CarRouteCollection source, Locomotive2 carRoute);

  void carRouteDefinitionChanged(CarRouteCollection source, Locomotive2 carRoute, ActionProperty key, Object value);

  void carRouteRemoved(CarRouteCollection source, Locomotive2 carRoute);

  void carRoutesChanged(CarRouteCollection source);
}
