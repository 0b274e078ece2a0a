/*
 * Combines the base view type with an event listener typed to locomotives, action properties and
 * car route visitors.
 */
package app.signal;

import app.event.listener.CarRouteVisitor;
import app.layout.model2.ActionProperty;
import app.layout.model2.EventListener;
import app.layout.model2.Locomotive2;
import app.layout.model2.ViewBase;

public interface ShiftTableView extends ViewBase, EventListener<Locomotive2, ActionProperty, CarRouteVisitor> {
  
}
