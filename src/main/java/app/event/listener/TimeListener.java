package app.event.listener;

import app.layout.model2.RouteSettings;
import app.layout.model2.TimeConfig;

/**
 * Listener of the layout time and its configuration.
 */
public interface TimeListener extends BaseListener {
  void timeChanged(RouteSettings source, int time);

  void timeConfigChanged(RouteSettings source, TimeConfig config);
}
