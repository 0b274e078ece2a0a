/*
 * Base for speed sensor factories; isSupported is final and returns false, so no subclass can
 * claim a control type.
 */
package sensor.speed;

import app.layout.model2.ControlType;
import app.station.BaseAccessory;
import app.station.ControlHandler;

public abstract class SensorFactoryBase extends BaseAccessory {

  protected SensorFactoryBase(ControlHandler callback) {
    super(callback);
  }

  @Override
  public final boolean isSupported(ControlType type) {
    return false;
  }
}
