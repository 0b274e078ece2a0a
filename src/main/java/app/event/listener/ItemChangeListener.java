/*
 * Callbacks that receive the LayoutEditor as source on add, remove, move and update.
 */
package app.event.listener;

import app.layout.model2.LayoutEditor;

public interface ItemChangeListener extends BaseListener {
  void onAdded(LayoutEditor source);

  void onRemoved(LayoutEditor source);

  void onMoved(LayoutEditor source);

  void onUpdated(LayoutEditor source);
}
