/*
 * Holds the last measured speed, shared between the event thread and callers, with NaN meaning
 * nothing is pending. Reads reset it to NaN, and every method is synchronized so each read and
 * reset happen together.
 */
package app.speedbox;

public final class SpeedState
  {
  private float speed = Float.NaN;

  //---------------------------------------------------------------------------

  public SpeedState()
    {
    }

  //---------------------------------------------------------------------------

  public synchronized boolean consumePending()
    {
    // True when a value is waiting, including the 0 set by either reset method.
    boolean result = Float.isNaN(this.speed) == false;

    this.speed = Float.NaN;

    return result;
    }

  //---------------------------------------------------------------------------

  public synchronized float takeSpeed()
    {
    float result = this.speed;

    this.speed = Float.NaN;

    return result;
    }

  //---------------------------------------------------------------------------

  public synchronized void setSpeed(float value)
    {
    this.speed = value;
    }

  //---------------------------------------------------------------------------

  public synchronized void resetLeft()
    {
    this.speed = 0;
    }

  //---------------------------------------------------------------------------

  public synchronized void resetRight()
    {
    this.speed = 0;
    }
  }
