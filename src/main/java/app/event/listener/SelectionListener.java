/*
 * Single callback, onSelected, passing a LayoutClock as its source.
 */
package app.event.listener;

import app.layout.model2.LayoutClock;

public interface SelectionListener {
  void onSelected(LayoutClock source);
}
