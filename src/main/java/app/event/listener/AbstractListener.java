/*
 * Supplies empty bodies for the RouteLink element callbacks and for the decoder step, direction,
 * function and limit callbacks, so subclasses override only the events they need.
 */
package app.event.listener;

import app.layout.model2.Direction;
import app.layout.model2.RouteLink;

public abstract class AbstractListener extends AbstractElementListener<RouteLink> implements ElementHandlerListener {
  public void decoderStepChanged(RouteLink source, int step) {
  }

  public void directionChanged(RouteLink source, Direction direction) {
  }

  public void functionChanged(RouteLink source, int function) {
  }

  public void limitsChanged(RouteLink source) {
  }

  public void limitsReported(RouteLink source, int speedLimit, int loadLimit) {
  }
}
