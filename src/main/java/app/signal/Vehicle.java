package app.signal;

import app.layout.model2.ActionSet;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.SpeedLimit;
import app.layout.model2.VehicleSide;
import loco.protocol.AddressInfo;

/**
 * A common vehicle interface.
 */
public interface Vehicle {

  /**
   * Returns the vehicle offsets.
   *
   * @return the vehicle offsets.
   */
  public FeedbackOffsets getSettings();

  /**
   * Returns the vehicle type.
   *
   * @return the vehicle type.
   */
  public VehicleType getStatus();

  /**
   * Returns the side of the vehicle.
   *
   * @return the side of the vehicle.
   */
  public VehicleSide getRoute();

  /**
   * Returns the section direction.
   *
   * @return the section direction.
   */
  public Direction getLocation();

  /**
   * Returns the vehicle address info.
   *
   * @return the vehicle address info.
   */
  public AddressInfo getDirection();

  /**
   * Returns the current speed.
   *
   * @return the current speed.
   */
  public float getSpeed();

  /**
   * Returns the configured actions.
   *
   * @return the configured actions.
   */
  public ActionSet getDetails();

  /**
   * Returns the speed limits.
   *
   * @return the speed limits.
   */
  public SpeedLimit getLimits();

  /**
   * Creates a reversed vehicle.
   *
   * @return the reversed vehicle.
   */
  public Vehicle reversed();

  /**
   * Returns whether the vehicle is moving.
   *
   * @return true when the vehicle is moving.
   */
  public boolean isMoving();
}
