/*
 * Turns raw speed readings from a subclass into layout measurements, passing each one through a
 * SpeedFilter so that only a stable reading is registered under this sensor's address. The filter
 * starts blocked. A numeric setFloatValue leads to stopSensing, which clears the current
 * measurement and arms the filter, while a NaN value blocks it again. Subclasses call setStatusOn
 * and setStatusOff to publish or withdraw the address, and reportSpeed for each reading.
 */
package sensor.speed;

import app.collect.immutable.ImmutableList;
import app.layout.model2.DeviceAddress;
import app.layout.model2.DeviceList;
import app.layout.model2.LayoutListener;
import app.layout.model2.Measurable;
import app.layout.model2.SpeedSystem;
import app.layout.model2.TaskScheduler;
import app.station.AbstractController;
import app.station.DuplexStream;
import app.station.ValueHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements live feedback of train speed.
 */
public abstract class SpeedSensorBase extends AbstractController implements ValueHandler {

  private static final Logger LOG17 = Logger.getLogger(SpeedSensorBase.class.getName());

  private final DeviceAddress sensorType;

  private final LayoutListener sensorConfig;

  private final SpeedFilter speedFilter;

  protected SpeedSensorBase(DuplexStream stream, SensorFactoryBase creator, SpeedSystem sreceiver) {
    super(creator);
    this.sensorType = new DeviceAddress(sreceiver);
    this.sensorConfig = getGameState().getIterator();
    // Allows up to 12 readings per arming: a reading within 3 percent of the previous one is
    // accepted early, and the twelfth is accepted regardless.
    this.speedFilter = new SpeedFilter(12, 3);
  }

  private void stopSensing() {
    unregisterValue();
    speedFilter.arm();
  }

  @Override
  public final boolean setFloatValue(int var, float value, String changeId) {
    if (Float.isNaN(value)) {
      // A NaN value blocks the filter, so reportSpeed registers nothing until the next arming.
      speedFilter.reset();
    } else {
      TaskScheduler engine = sensorConfig.getScheduler();
      if (engine != null) {
        // Clearing and arming wait 250 ms when a scheduler exists, and happen at once otherwise.
        engine.schedule(this::stopSensing, 250L);
      } else {
        stopSensing();
      }
    }
    return true;
  }

  @Override
  public final boolean setBooleanValue(int var, boolean value) {
    return true;
  }

  protected final void setStatusOff() {
    setMeasurementDevice(DeviceList.EMPTY);
  }

  protected final void setStatusOn() {
    setMeasurementDevice(DeviceList.of(ImmutableList.ofSingle(sensorType)));
  }

  protected final void registerValue(Measurable feedback) {
    sensorConfig.applyEffect(sensorType, feedback);
  }

  protected final void unregisterValue() {
    sensorConfig.onCleared(sensorType);
  }

  protected final void reportSpeed(float value) {
    // Example after arming: 100 is stored and rejected, then 102 differs by about 1.96 percent,
    // within 3, so 102 is registered and the filter blocks again.
    if (!Float.isNaN(speedFilter.filter(value))) {
      registerValue(new SpeedValue(value));
    }
    if (LOG17.isLoggable(Level.FINE)) {
      LOG17.fine("Speed = " + value + " km/h");
    }
  }
}
