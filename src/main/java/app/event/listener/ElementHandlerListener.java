/*
 * Combines property and element callbacks for a RouteLink with callbacks for decoder step,
 * direction, function and limit changes, plus reported speed and load limits.
 */
package app.event.listener;

import app.layout.model2.Direction;
import app.layout.model2.ItemProperty;
import app.layout.model2.RouteLink;

public interface ElementHandlerListener extends PropertyListener<RouteLink, ItemProperty>, ElementListener<RouteLink> {
  void decoderStepChanged(RouteLink source, int step);

  void directionChanged(RouteLink source, Direction direction);

  void functionChanged(RouteLink source, int function);

  void limitsChanged(RouteLink source);

  void limitsReported(RouteLink source, int speedLimit, int loadLimit);
}
