/*
 * Callbacks for a route view whose elements are inserted at an index, removed, moved from a drag
 * index to a drop index, or changed.
 */
package app.event.listener;

import app.layout.model2.Direction;
import app.layout.model2.RouteView;

public interface ElementListener<V extends RouteView> {
  void onElementInserted(V source, int index);

  void onElementRemoved(V source);

  void onElementMoved(V source, int dragIndex, int dropIndex);

  void onElementChanged(V source, int changeCount);

  void onElementPropertyChanged(V source, Direction status);
}
