/*
 * Gives every ElementListener callback an empty body, so a subclass overrides only the element
 * events it needs and silently ignores the rest.
 */
package app.event.listener;

import app.layout.model2.Direction;
import app.layout.model2.RouteView;

public abstract class AbstractElementListener<V extends RouteView> implements ElementListener<V> {
  public void onElementInserted(V source, int index) {
  }

  public void onElementRemoved(V source) {
  }

  public void onElementMoved(V source, int dragIndex, int dropIndex) {
  }

  public void onElementChanged(V source, int changeCount) {
  }

  public void onElementPropertyChanged(V source, Direction status) {
  }
}
