package app.signal;

import app.station.Accessory;
import app.layout.model2.LaneReservation;
import app.layout.model2.Locomotive2;
import app.layout.model2.Address3;
import app.pathing.RouteInfo;
import app.layout.model2.TrackPiece2;
import app.layout.model2.PropertyKey5;
import app.event.listener.ControllerListener;
import app.event.listener.PropertyListener;
import app.layout.model2.ActionProperty;
import app.layout.model2.StopSelection;
import app.layout.model2.CarType;
import app.layout.model2.MassSimulation;
import app.layout.model2.TurnoutSet;
import app.layout.model2.SpeedProfile;
import app.layout.model2.Odometer;
import app.layout.model2.Fuel;
import app.layout.model2.RouteUtils;
import app.layout.model2.RailDevice;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A class for managing a locomotive.
 */
public final class Locomotive extends AbstractCar {

  /**
   * The logger.
   */
  private static final Logger LOGGER3 = Logger.getLogger(Locomotive.class.getName());

  /**
   * The ID assigned to the locomotive.
   */
  private final AtomicReference<Address3> identity = new AtomicReference<>(Address3.NONE);

  /**
   * Updates the routes when a car changes.
   */
  private final ObserverAdapter adapter = new ObserverAdapter(new PropertyListener<Locomotive2, ActionProperty>() {

    @Override
    public void propertyChanged(final Locomotive2 car, final ActionProperty key, final Object oldValue) {
      onRouteChanged(car);
    }

    @Override
    public void released(final Locomotive2 car) {
    }
  });

  private final PanelAdapter panelAdapter = new PanelAdapter(new ControllerListener() {

    @Override
    public void released(final RailDevice car) {
      onCarCoupled(car);
    }
  });

  /**
   * The {@link SpeedController2}.
   */
  private final SpeedController2<TrackPiece2> speedController = new SpeedController2<TrackPiece2>(this, new DelayedSwitch<TrackPiece2>(this) {

    @Override
    protected void onStateChanged(final boolean active) {
      VehicleUtils.setBrakeLight(getOwner(), active);
    }
  });

  private final MotionUpdater<TrackPiece2> motion = new MotionUpdater<TrackPiece2>(this) {

    @Override
    protected float speedOf(final TrackPiece2 position, final int value) {
      return VehicleUtils.getSpeedForLevel(position, value);
    }

    @Override
    protected boolean isEnabled(final TrackPiece2 position) {
      return VehicleUtils.isUnattended(position);
    }
  };

  /**
   * Creates a new instance.
   *
   * @param name The name of the item.
   * @param title The title of the item.
   * @param type The vehicle type.
   * @param accessory The accessory flag.
   */
  public Locomotive(final String name, final String title, final CarType type, final boolean accessory) {
    super(name, title, type, accessory);
  }

  private void clearCoupling() {
    panelAdapter.clear();
  }

  /**
   * Both values are ignored; the current speed is sent again with a NaN target.
   */
  private void onAccelerationChanged(final MassSimulation newValue, final MassSimulation oldValue) {
    setSpeedTarget(getSpeed(), Float.NaN);
  }

  void onCarCoupled(RailDevice car) {
    setPermissions(getPermissions().without(car));
  }

  private void onLanesChanged(TurnoutSet newValue, TurnoutSet oldValue) {
    if (panelAdapter.update(oldValue, null)) {
      if (LOGGER3.isLoggable(Level.FINER)) {
        LOGGER3.finer("Lanes changed for car " + getName());
      }
    }
  }

  /**
   * Compared by reference: the routes are replaced only when withoutStop returns a different
   * object.
   */
  void onRouteChanged(Locomotive2 car) {
    StopSelection route = getRoutes();
    StopSelection replacement = route.withoutStop(car);

    if (route != replacement) {
      setRoutes(replacement);
    }
  }

  private void onRoutesChanged(final StopSelection routes, final StopSelection oldRoutes) {
    adapter.update(oldRoutes, null);
  }

  /**
   * Resamples the current speed profile to match a new speed step count.
   *
   * @param newSpeedSteps the new number of speed steps
   */
  private void applySpeedStep(final int newSpeedSteps) {
    final SpeedProfile oldProfile = getSpeedProfile();

    // The profile has one entry more than the step count, so nothing changes when they already
    // match. For example, 28 steps match a profile of 29 entries. Nothing happens without a
    // profile.
    if ((oldProfile != null) && (oldProfile.length() != newSpeedSteps + 1)) {
      // Current speed level before resampling
      final int currentLevel = getSpeedStep();
      // Resample to the new speed range
      final SpeedProfile newProfile = SpeedProfile.resample(oldProfile, newSpeedSteps);
      // Level on the new curve closest to the old speed
      final float oldTargetSpeed = oldProfile.speedAt(currentLevel);
      // Keeps the running speed close to its old value across the resample.
      final int newLevel = newProfile.nearestIndex(oldTargetSpeed, 5.0f);
      final RelayListener observer = getController();

      // Send the new curve first, then the new speed level
      if (observer != null) {
        observer.setValue(this, PropertyKey5.SPEED_INFO, newProfile);
        observer.applyDecoderStep(this, newLevel);
      } else {
        // No relay: apply directly
        putValue(PropertyKey5.SPEED_INFO, newProfile);
        changeDecoderStep(newLevel);
      }
    }
  }

  private void setIdentity(final Address3 id) {
    identity.set(id);
    dispatchToParent(null, id);
  }

  /**
   * The stored identity is taken and cleared in one step, then bound to the new accessory after
   * the decoder reset.
   */
  private void setInterface(final Accessory deviceInstance) {
    final Address3 id = identity.getAndSet(Address3.NONE);

    refreshLimits();
    dispatchToParent(deviceInstance, id);
  }

  @Override
  protected final void applyLimits(final int maxSpeed, final int decoderStep) {
    // Compared before the limits are applied, so it reflects the old maximum.
    final boolean updateSpeed = (maxSpeed != getMaxSpeed());
    final RelayListener observer = getController();

    if (observer != null) {
      observer.updateLimits(this, maxSpeed, decoderStep);
    } else {
      setLimits(maxSpeed, decoderStep);
    }

    // Re-derive the speed curve when the speed range changes
    if (updateSpeed) {
      applySpeedStep(maxSpeed);
    }
  }

  /**
   * The motion base is updated and the controller restarted before the base class handles the
   * change.
   */
  @Override
  protected void onDecoderStepChanged(final int scale) {
    motion.onDecoderSpeed(scale);
    speedController.onIdle();

    super.onDecoderStepChanged(scale);
  }

  @Override
  protected void onSpeedChanged(final float speed, final float target) {
    // A target of negative infinity stops the controller
    if (target == Float.NEGATIVE_INFINITY) {
      speedController.stop();
    } else {
      setSpeedTarget(speed, target);
    }
  }

  @Override
  protected void onStateChanged(final LaneReservation state) {
    final RailDevice blockState = state.getControl();

    if (blockState != null) {
      if (!getLayoutEditor().getSummary().isSlave()) {
        final Accessory route = blockState.getInterface();

        if (route != null && route.getType().isDinamoOrUcci()) {
          setPanel(route);
        }
      } else {
        RouteUtils.copyContents(this, (BasePanelDevice<?, ?, ?, ?>) blockState);
      }
    }
  }

  @Override
  protected void onPositionChanged(final Odometer position) {
    Fuel.updateLevel(this, position);
  }

  /**
   * Stops the controller and motion and drops all couplings before the base class refreshes.
   */
  @Override
  public void refresh() {
    speedController.stop();
    motion.cancel();
    clearCoupling();
    super.refresh();
  }

  /**
   * Passes the speed level and the target to the speed controller.
   *
   * @param current The current speed.
   * @param next The new target speed.
   */
  protected void setSpeedTarget(final float current, final float next) {
    // Negative speeds map to level -1
    final int withHeadlights = current < 0 ? -1 : VehicleUtils.percentForSpeed(this, current);

    speedController.setSpeed(withHeadlights, next);
  }

  /**
   * The property map already holds the new value when this runs, so the getters return it;
   * oldValue is the value it replaced.
   */
  @Override
  protected void onValueChanged(final PropertyKey5 key, final Object oldValue) {
    switch (key) {
      case ACCELERATION:
        onAccelerationChanged((MassSimulation)oldValue, getAspect());
        break;
      case DECELERATION:
        onAccelerationChanged((MassSimulation)oldValue, getSignal());
        break;
      case DECODER:
      case ADDRESS:
        refreshLimits();
        break;
      case INTERFACE:
        setInterface((Accessory)oldValue);
        break;
      case ID:
        setIdentity((Address3)oldValue);
        break;
      case ROUTES:
        onRoutesChanged((StopSelection)oldValue, getRoutes());
        // Route info is reset every time the routes are set.
        setRouteInfo(RouteInfo.EMPTY);
        break;
      case PERMISSIONS:
        onLanesChanged((TurnoutSet)oldValue, getPermissions());
        break;
      default:
        break;
    }

    super.onValueChanged(key, oldValue);
  }
}
