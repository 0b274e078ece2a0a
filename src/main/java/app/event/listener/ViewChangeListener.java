/*
 * Callbacks for a view change with minutes and seconds, and for pause toggling.
 */
package app.event.listener;

import app.collect.immutable.Weekday;

public interface ViewChangeListener {
  void onViewChanged(Weekday source, int minutes, int seconds);
  
  void onPausedChanged(boolean paused);
}
