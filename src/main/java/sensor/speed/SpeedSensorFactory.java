/*
 * Creates a ZellerSpeedSensor for each connection; it claims no control type, because
 * SensorFactoryBase fixes isSupported to false.
 */
package sensor.speed;

import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class SpeedSensorFactory extends SensorFactoryBase {

  public SpeedSensorFactory(ControlHandler callback) {
    super(callback);
  }

  @Override
  public AccessoryHandler createHandler(DuplexStream connection) {
    return new ZellerSpeedSensor(connection, this);
  }
}
