/*
 * Immutable wrapper that exposes one float as a Measurable; SpeedboxDevice publishes measured
 * speeds with it.
 */
package app.speedbox;

import app.layout.model2.Measurable;

public final class FloatValue implements Measurable
  {
  private final float value;

  //---------------------------------------------------------------------------

  public FloatValue(float value)
    {
    this.value = value;
    }

  //---------------------------------------------------------------------------

  @Override
  public final float getValue()
    {
    return this.value;
    }
  }
