/*
 * Immutable value holding a voltage, a current and a temperature as floats, with NaN marking a
 * quantity that was not measured. Instances come from the two factories or from the with methods,
 * and a with method returns the same object when the value is unchanged. valueFor picks one
 * quantity by MeasurementType2. equals and hashCode both work from the float bit patterns, so
 * readings whose fields are NaN can still be equal.
 */
package app.layout.model2;

public final class PowerReading {

  /**
   * All three quantities are NaN.
   */
  public static PowerReading EMPTY = new PowerReading(Float.NaN, Float.NaN, Float.NaN);
  
  private final float voltage;
  private final float current;
  private final float temperature;

  private PowerReading(float voltage, float current, float temperature) {
    this.voltage = voltage;
    this.current = current;
    this.temperature = temperature;
  }

  public static PowerReading ofVoltageCurrent(float voltage, float current) {
    // The temperature is left NaN when only voltage and current are known.
    return new PowerReading(voltage, current, Float.NaN);
  }

  public static PowerReading ofAll(float voltage, float current, float temperature) {
    return new PowerReading(voltage, current, temperature);
  }

  public float getCurrent() {
    return current;
  }

  public float getTemperature() {
    return temperature;
  }

  public float valueFor(MeasurementType2 type) {
    // The checks run in the order voltage, current, temperature, so a type that answers true to
    // more than one gets the first match. A type that matches none gives NaN.
    float val = Float.NaN;
    if (type.isVoltage()) {
      val = voltage;
    } else if (type.isCurrent()) {
      val = current;
    } else if (type.isTemperature()) {
      val = temperature;
    }
    return val;
  }

  @Override
  public boolean equals(Object other) {
    boolean b = false;
    if (this == other) {
      b = true;
    } else if (other != null) {
      if (PowerReading.class == other.getClass()) {
        b = compare((PowerReading) other);
      }
    }
    return b;
  }

  public float getVoltage() {
    return voltage;
  }

  // Compared like hashCode, so readings with NaN values can still be equal
  private boolean compare(PowerReading other) {
    return Float.compare(this.voltage, other.voltage) == 0 && Float.compare(this.current, other.current) == 0
        && Float.compare(this.temperature, other.temperature) == 0;
  }

  public PowerReading withCurrent(float current) {
    PowerReading aspect = this;
    // The test uses !=, and NaN is never equal to NaN, so passing NaN when the field is already
    // NaN still builds a new instance; that instance is still equal to this one.
    if (this.current != current) {
      aspect = new PowerReading(voltage, current, temperature);
    }
    return aspect;
  }

  public PowerReading withTemperature(float temperature) {
    PowerReading aspect = this;
    if (this.temperature != temperature) {
      aspect = new PowerReading(voltage, current, temperature);
    }
    return aspect;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Float.floatToIntBits maps every NaN to one canonical pattern, which agrees with
    // Float.compare in compare, so equal readings hash alike.
    result = prime * result + Float.floatToIntBits(voltage);
    result = prime * result + Float.floatToIntBits(current);
    result = prime * result + Float.floatToIntBits(temperature);
    return result;
  }

  public PowerReading withVoltage(float voltage) {
    PowerReading aspect = this;
    if (this.voltage != voltage) {
      aspect = new PowerReading(voltage, current, temperature);
    }
    return aspect;
  }

  @Override
  public String toString() {
    return "Voltage=" + voltage + " V, Current=" + current + " A, Temperature=" + temperature + " C";
  }

}
