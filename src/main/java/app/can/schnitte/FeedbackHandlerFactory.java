/*
 * Factory that claims feedback control types and builds one FeedbackHandler per stream, passing
 * itself so the handler reuses its callback.
 */
package app.can.schnitte;

import app.layout.model2.ControlType;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class FeedbackHandlerFactory extends BaseAccessory {

  @Override
  public boolean isSupported(ControlType type) {
    return type.isFeedbacks();
  }

  public FeedbackHandlerFactory(ControlHandler controller) {
    super(controller);
  }

  @Override
  public FeedbackHandler createHandler(DuplexStream stream) {
    return new FeedbackHandler(stream, this);
  }

}
