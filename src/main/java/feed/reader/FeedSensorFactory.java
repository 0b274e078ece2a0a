/*
 * Factory for feedback control types: isSupported accepts any type whose isFeedbacks is true, and
 * createHandler builds a FeedSensor for each connection, passing this factory so the sensor can
 * reach its callback.
 */
package feed.reader;

import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class FeedSensorFactory extends BaseAccessory {

  public FeedSensorFactory(ControlHandler callback) {
    super(callback);
  }

  @Override
  public boolean isSupported(ControlType type) {
    return type.isFeedbacks();
  }

  @Override
  public AccessoryHandler createHandler(DuplexStream connection) {
    return new FeedSensor(connection, this);
  }
}
