/*
 * Immutable Measurable holding one speed reading, which getValue returns unchanged.
 */
package sensor.speed;

import app.layout.model2.Measurable;

public final class SpeedValue implements Measurable {

  private final float speed;

  public SpeedValue(float speed) {
    this.speed = speed;
  }

  @Override
  public final float getValue() {
    return speed;
  }
}
