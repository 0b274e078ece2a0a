package app.model;

import app.layout.model2.BlockSpeeds;
import app.layout.model2.Capability;

/**
 * Represents the speed control parameters.
 *
 */
public final class SpeedControl {
  /**
   * Built without of(), so no clamping is applied; every value here is already at most the 140
   * maximum.
   */
  public static final SpeedControl DEFAULT = new SpeedControl(140, 90, 70, 30, 90, 40, 10);

  private final float maximum;
  private final float expectedStop;
  private final float restricted;
  private final float brake;
  private final float station;
  private final float shunt;
  private final float display;

  private SpeedControl(float maximum, float expectedStop, float restricted, float brake, float station, float shunt,
      float display) {
    this.maximum = maximum;
    this.expectedStop = expectedStop;
    this.restricted = restricted;
    this.brake = brake;
    this.station = station;
    this.shunt = shunt;
    this.display = display;
  }

  public static SpeedControl of(float maximum, float expectedStop, float restricted, float brake, float station,
                                float shunt, float display) {
    // Every limit except display is clamped to maximum: of(100, 120, ...) stores an expectedStop
    // of 100.
    return new SpeedControl(maximum, Math.min(maximum, expectedStop), Math.min(maximum, restricted),
            Math.min(maximum, brake), Math.min(maximum, station), Math.min(maximum, shunt), display);
  }

  private static float capAt(float value, float limit) {
    // Takes value only when it is positive and below limit, so zero or negative yields limit:
    // capAt(20, 30) is 20, and capAt(0, 30) is 30.
    return value > 0 && limit > value ? value : limit;
  }

  /**
   * Gives the lower of the block or type limit and the given limit.
   */
  private float applyLimit(Capability capability, BlockSpeeds block, float limit) {
    return capAt(getLimitByType(capability, block), limit);
  }

  /**
   * @return the brake speed
   */
  public float getBrake() {
    return brake;
  }

  /**
   * Gets the brake limit for the specified block
   *
   * @param block the speed block
   * @return the effective brake limit
   */
  public float getBrakeLimit(Capability capability, BlockSpeeds block) {
    // A block brake of 0 means unset and falls back to this brake. With defaults, a STATION block
    // with no speeds of its own gives 30, the lower of 90 and 30.
    float limit = block.getBrake();
    return applyLimit(capability, block, limit == 0 ? brake : limit);
  }

  /**
   * @return the display speed to increment/decrement speed with
   */
  public float getDisplay() {
    return display;
  }

  public int indexFor(float speed) {
    // Truncates: with display 10, speed 75 gives 7, while 140 gives 14, which is above 13 and
    // becomes 0.
    int index = (int)(speed / display);
    return index > 13 ? 0 : index;
  }

  /*
   * @see Object#equals(Object)
   */
  public boolean equals(Object object) {
    if (this == object) {
      return true;
    }
    if (object == null) {
      return false;
    }
    if (SpeedControl.class != object.getClass()) {
      return false;
    }
    SpeedControl other = (SpeedControl)object;
    if (maximum != other.maximum) {
      return false;
    }
    if (expectedStop != other.expectedStop) {
      return false;
    }
    if (restricted != other.restricted) {
      return false;
    }
    if (brake != other.brake) {
      return false;
    }
    if (station != other.station) {
      return false;
    }
    if (shunt != other.shunt) {
      return false;
    }
    if (display != other.display) {
      return false;
    }
    return true;
  }

  /**
   * @return the expected stop speed
   */
  public float getExpectedStop() {
    return expectedStop;
  }

  /**
   * Gets the expected stop limit for the specified block
   *
   * @param block the speed block
   * @return the effective expected stop limit
   */
  public float getStopLimit(Capability capability, BlockSpeeds block) {
    float limit = block.getExpectedStop();
    return applyLimit(capability, block, limit == 0 ? this.expectedStop : limit);
  }

  /**
   * @return the maximum speed
   */
  public float getMaximum() {
    return maximum;
  }

  /*
   * @see Object#hashCode()
   */
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Float.floatToIntBits(maximum);
    result = prime * result + Float.floatToIntBits(expectedStop);
    result = prime * result + Float.floatToIntBits(restricted);
    result = prime * result + Float.floatToIntBits(brake);
    result = prime * result + Float.floatToIntBits(station);
    result = prime * result + Float.floatToIntBits(shunt);
    result = prime * result + Float.floatToIntBits(display);
    return result;
  }

  public float getTypeLimit(Capability type) {
    // Yard-type capabilities use shunt, SHUNT and STATION use station, and anything else uses the
    // maximum.
    switch (type) {
      case SIDING:
      case TRANSFER_TABLE:
      case TURNTABLE:
        return shunt;
      case SHUNT:
      case STATION:
        return station;
      default:
        return maximum;
    }
  }

  public float getLimitByType(Capability type, BlockSpeeds block) {
    // A block max speed of 0 means unset and defers to the capability limit.
    final float speed = block.getMaxSpeed();
    return speed == 0 ? getTypeLimit(type) : speed;
  }

  /**
   * @return the restricted speed
   */
  public float getRestricted() {
    return restricted;
  }

  /**
   * Gets the restricted limit for the specified block
   *
   * @param block the speed block
   * @return the effective restricted limit
   */
  public float getRestrictedLimit(Capability capability, BlockSpeeds block) {
    float limit = block.getRestricted();
    return applyLimit(capability, block, limit == 0 ? restricted : limit);
  }

  /**
   * @return the shunt speed
   */
  public float getShunt() {
    return shunt;
  }

  /**
   * Gets the shunt limit for the specified block
   *
   * @param block the speed block
   * @return the effective shunt limit
   */
  public float getShuntLimit(Capability type, BlockSpeeds block) {
    float limit = block.getShunt();
    return applyLimit(type, block, limit == 0 ? shunt : limit);
  }

  public float getDisplayLimit(Capability type, BlockSpeeds block, int ticks) {
    // One display step per tick: 5 ticks with display 10 ask for 50, which is then capped by the
    // block or type limit.
    return applyLimit(type, block, ticks * display);
  }

  /**
   * @return the station speed
   */
  public float getStation() {
    return station;
  }

  /*
   * @see Object#toString()
   */
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Speed control: maximum=").append(maximum);
    builder.append(", expectedStop=").append(expectedStop);
    builder.append(", restricted=").append(restricted);
    builder.append(", brake=").append(brake);
    builder.append(", station=").append(station);
    builder.append(", shunt=").append(shunt);
    builder.append(", display=").append(display).append('x');
    return builder.toString();
  }
}
