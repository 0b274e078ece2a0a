package sensor.speed;

/**
 * Waits for consecutive readings that agree within a percentage, passes one value, then blocks
 * again until armed.
 */
public final class SpeedFilter {

  private final int sampleLimit;
  private final int maxDeviation;

  private int count;
  private float lastValue;

  public SpeedFilter(int limit, int percentage) {
    sampleLimit = limit;
    maxDeviation = percentage;
    count = -1;
    lastValue = Float.NaN;
  }

  /* returns the stabilized reading, or NaN if not ready yet */
  public synchronized float filter(float value) {
    // count -1 means blocked. The first reading after arm only seeds lastValue.
    if (count < 0 || count++ == 0) {
      // we arrive here either while blocked, or when this is the first record
      lastValue = value;
      return Float.NaN;
    }

    float delta = lastValue; // previous reading
    lastValue = value;

    if (count < sampleLimit) {
      if (value == 0) {
        return Float.NaN;
      }
      // Deviation is relative to the new value. For example, previous 100 and new 98 gives about
      // 2.04 percent, which passes at 3. From sampleLimit on, any value passes.
      if (Math.abs(delta - value) * 100 / value > maxDeviation) {
        return Float.NaN;
      }
    }
    count = -1;
    return value;
  }

  public synchronized void arm() {
    this.count = 0;
    this.lastValue = Float.NaN;
  }

  public synchronized void reset() {
    this.count = -1;
    this.lastValue = Float.NaN;
  }

}
