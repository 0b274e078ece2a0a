/*
 * Drives the automatic cars of one lane. controlCar reads the lane's car list and, once a car
 * passes the check point, gets a path from the VehicleLockTable. It then stops the car before the
 * stop position, brakes it behind the car ahead, or sets it to the lane's speed limit.
 * positionsChanged starts a periodic checkCars every 500 ms while the lane holds cars, and reset
 * releases all locks and that task once the lane is empty. Each list edit goes through
 * updatePosition with a Handler that looks the car up again inside apply and returns the new list.
 */
package app.signal;

import app.layout.model2.BlockPosition;
import app.layout.model2.CancelCallback;
import app.layout.model2.FeedbackSet2;
import app.layout.model2.Handler;
import app.layout.model2.LaneSideInfo;
import app.layout.model2.MassSimulation;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteUtils3;
import app.layout.model2.SectionSpec;
import app.layout.model2.Signal3;
import app.layout.model2.SignalAspect;
import app.layout.model2.SpeedProfile;
import app.layout.model2.TaskScheduler;
import app.layout.model2.TimeWindow;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackPosition;
import app.layout.model2.TrackRoute;
import app.layout.model2.TrackSide;
import app.layout.model2.TurnDirection;
import app.layout.model2.VehicleControl;
import app.model.Scale;
import app.collect.immutable.ParseUtil;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LaneCarController {
   /**
    * Read once at class load from the system property; defaults to false, and it also picks
    * logLevel below.
    */
   private static final boolean virtualEntry =
          ParseUtil.parseBoolean(System.getProperty("lane.enter.virtual"), false);

   /**
    * The default of -1 turns off the early route trim in controlCar, which runs only when this is
    * zero or more.
    */
   private static final int releaseOffset =
          ParseUtil.parseInt(System.getProperty("turnout.release.offset"), -1);

   private static final Logger logger = Logger.getLogger(LaneCarController.class.getName());

   /**
    * Level for routine path and speed messages: CONFIG with virtual entry, FINE otherwise.
    */
   private static Level logLevel;

   static {
      if (virtualEntry) {
         logLevel = Level.CONFIG;
      } else {
         logLevel = Level.FINE;
      }
   }


   private final BlockController lane;

   /**
    * Built for this lane; holds each car's path entry and the locks that come with it, and is used
    * for acquire, follow, advance and release.
    */
   private final VehicleLockTable pathFinder;

   /**
    * Holds the callback of the single periodic check task, or null when none runs; it is swapped
    * only through replaceCheckTask.
    */
   private final AtomicReference<CancelCallback> checkTask;


   public LaneCarController(BlockController lane) {
      this.lane = lane;
      this.pathFinder = new VehicleLockTable(lane);
      this.checkTask = new AtomicReference<>();
   }

   // Runs checkCars periodically while cars are present in the lane.
   private void scheduleCheck(long delay) {
      TaskScheduler scheduler = this.lane.getScheduler();
      // With no scheduler nothing is started and checkTask stays null, so the next
      // positionsChanged tries again.
      if (scheduler == null) {
         return;
      }

      // The same delay serves as both the first wait and the period.
      this.replaceCheckTask(scheduler.scheduleAtFixedRate(this::checkCars, delay, delay));
   }

   /**
    * Gets the lane's limit at this position for the side; a car with its flashing blue light on
    * may go 1.5 times faster, so a limit of 40 becomes 60.
    */
   private float computeTargetSpeed(TrackPiece2 car, LaneSideInfo side, float from) {
      float speed = RouteUtils3.getSpeedLimit(this.lane, side, from);
      return VehicleUtils.isFlashingBlueOn(car) ? (float) (speed * 1.5) : speed;
   }

   private boolean isHeldAtSignal(Lane path, LaneSideInfo side) {
      // Returns true only when a path exists, the side is active and the path's first item holds
      // SectionSpec.HOLD.
      if (path != null && side.isActive()) {
         BlockPosition u = path.getFirstItem();
         return u != null && u.getObject() == SectionSpec.HOLD;
      } else {
         return false;
      }
   }

   /**
    * Drops the route from the car's entry; a car that is missing or has no functions leaves the
    * list as it is.
    */
   private void clearCarPosition(TrackPiece2 car) {
      this.lane.updatePosition(new Handler() {
         @Override
         public CarList apply(RailDevice device, CarList positions) {
            int index = positions.findIndex(car);
            if (index < 0) {
               return positions;
            } else {
               CarPosition position = positions.get(index);
               return position.getFunctions().isEmpty() ? positions : positions.set(index, position.withoutRoute());
            }
         }
      });
   }

   private void replaceCheckTask(CancelCallback callback) {
      // getAndSet makes sure each previous callback gets resolve(true) exactly once, whichever
      // caller replaced it; passing null only retires the current task.
      CancelCallback old = this.checkTask.getAndSet(callback);
      if (old != null) {
         old.resolve(true);
      }
   }

   /**
    * Moves the head of a reserved car on the given device to distanceOf(car, offset); a missing or
    * unreserved car leaves the list unchanged. The onEvent hook releases the car's locks and turns
    * off its blinker.
    */
   public void advanceCar(RailDevice device, TrackPiece2 car, float offset) {
      device.updatePosition(new Handler() {
         @Override
         public void onEvent(RailDevice target) {
            LaneCarController.this.releaseLocks(car);
            LaneCarController.this.resetBlinking(car);
         }

         @Override
         public CarList apply(RailDevice target, CarList positions) {
            int index = positions.findIndex(car);
            if (index < 0) {
               return positions;
            } else {
               CarPosition position = positions.get(index);
               return !position.isReserved() ? positions : positions.set(index, position.withHeadPosition(CarPosition.distanceOf(car, offset)));
            }
         }
      });
   }

   public void controlCar(TrackPiece2 car) {
      // The car is ignored unless this lane holds its reservation, it is not under manual control,
      // it is in the lane list, its entry is not reserved, and the list has a set direction.
      if (car.getReservation().getControl() != this.lane) {
         return;
      }
      VehicleControl control = car.getControlType();
      if (control.isManual()) {
         return;
      }
      CarList positions = this.lane.getPosition2();
      int index = positions.findIndex(car);
      if (index < 0) {
         return;
      }
      CarPosition carPosition = positions.get(index);
      if (carPosition.isReserved()) {
         return;
      }
      TrackSide side = positions.getDirection();
      if (!side.isSet()) {
         return;
      }

      // Only a locked lane with an active route gets speed control; otherwise control drops to the
      // claimRoute and stop at the end.
      if (car.getRouteState().isActive() && this.lane.isLocked()) {
         float position = carPosition.getPosition();
         // A NaN position means the car cannot be placed, so a moving car is stopped and nothing
         // else is decided.
         if (Float.isNaN(position)) {
            if (car.getSpeed() > 0.0F) {
               car.stop();
               Logger logger = LaneCarController.logger;
               if (logger.isLoggable(Level.WARNING)) {
                  logger.warning("Car '" + car.getName() + "' stopped because position unknown");
               }
            }
            return;
         }

         if (carPosition.hasFunctions()) {
            // Passes the tail position. With position 12 and length 15 the offset is -3, which
            // trims 3 off the route's end; with position 20 it is 5, which clears the route.
            this.adjustStopPoint(carPosition, position - car.getLength());
         }

         LaneSideInfo sideInfo = RouteUtils3.getLink(this.lane, side);
         int carIndex = car.getSpeedStep();
         SpeedProfile profile = car.getSpeedProfile();
         MassSimulation mass = car.getSignal();
         Scale scale = car.getDisplayInfo();
         float scaleRatio = scale.getRatio();
         // Distance from the current step down to standstill, scaled into lane units; for example,
         // a massDelay of 870 at ratio 87 gives 10.
         float brakeDistance = mass.massDelay(carIndex, 0, profile) / scaleRatio;
         float laneLength = this.lane.getLength();
         // checkPosition is where a path decision starts, and stopPosition is where the car must
         // stand if it has to stop; both come from the side's offsets.
         float checkPosition = RouteUtils3.adjustNegative(sideInfo.getOffsetA(), laneLength);
         float stopPosition = RouteUtils3.adjustPositive(sideInfo.getOffsetB(), laneLength);
         float next = Float.NaN;
         TrackPiece2 nextCar = null;
         // The following entry is treated as the car ahead, and next is its tail position; with no
         // such entry, nextCar stays null and next stays NaN.
         if (index + 1 < positions.size()) {
            CarPosition p = positions.get(index + 1);
            nextCar = p.getCar();
            next = p.getPosition() - nextCar.getLength();
         }

         float speed = car.getSpeed();
         boolean stop;
         // Before the check point no stop is wanted, and only the following rules below apply.
         if (position >= checkPosition) {
            Lane path;
            // When the track reference already lists the car, it gets the empty path, which forces
            // stop = true further down.
            if ((TimeWindow) this.lane.getTrackRef().find(car) == null) {
               path = this.pathFinder.getEntry(car);
               // The first time the car is seen, a path is acquired and the turn signal is set to
               // the path's direction.
               if (path == null) {
                  path = this.pathFinder.acquire(car, this.lane);
                  VehicleUtils.setTurnSignal(car, path.getDirection());
                  Logger logger = LaneCarController.logger;
                  if (logger.isLoggable(Level.FINE)) {
                     logger.fine(
                           "Set car '" + car.getName() + "' at position " + position + " in lane " + this.lane.getName() + ", path to " + path.getName()
                                 + " to  " + path.getDirection()
                     );
                  }
               } else if (path.isEmpty() && carIndex == 0) {
                  path = this.pathFinder.acquire(car, this.lane);
                  if (!path.isEmpty()) {
                     VehicleUtils.setTurnSignal(car, path.getDirection());
                     if (!path.isEmpty()) {
                        Logger logger = LaneCarController.logger;
                        if (logger.isLoggable(LaneCarController.logLevel)) {
                           logger.log(
                                 LaneCarController.logLevel,
                                 "Reset car '" + car.getName() + "' at position " + position + " in lane " + this.lane.getName() + ", path to " + path.getName()
                                       + " to  " + path.getDirection()
                           );
                        }
                     }
                  }
               }
            } else {
               path = Lane.EMPTY;
            }

            if (!path.isEmpty()) {
               // Decides about stopping only up to 3 units past stopPosition, capped at the lane
               // length; for example, stop 40 and length 42 give a window up to 42.
               if (position <= Math.min(3.0F + stopPosition, laneLength)) {
                  // A changing feedback or an occupied next segment forces a stop. Otherwise a
                  // flashing blue light or a HOLD first item lets the car go, and in all other
                  // cases the signal aspect decides, so a stop or amber aspect stops it.
                  if (!RouteUtils3.hasChange(path.getFeedback()) && RouteUtils3.isClearOf(path.getSegment(), car)) {
                     if (!VehicleUtils.isFlashingBlueOn(car) && !this.isHeldAtSignal(path, sideInfo)) {
                        SignalAspect signalAspect = RouteUtils3.getKindFor(this.lane, side);
                        stop = signalAspect.isStopType() || signalAspect.isAmberLamp();
                     } else {
                        stop = false;
                     }
                  } else {
                     stop = true;
                  }

                  // A standing car that has to stop gives its route back to claimRoute while its
                  // path is still reserved.
                  if (stop && speed == 0.0F && path.isReserved()) {
                     this.pathFinder.claimRoute(car, positions);
                  }
               } else {
                  // With virtual entry the car is handed to the next device once it has run past the transit.
                  if (virtualEntry && !path.isEmpty()) {
                     RailDevice node = path.getSegment();
                     if (node != null) {
                        // The car is handed over once its head has passed the lane and the path
                        // items; with lane 50 and items 8 it moves at position 58.5 with offset
                        // 0.5.
                        float v = path.getItems().getLength() + laneLength;
                        if (position > v) {
                           this.advanceCar(node, car, position - v);
                           return;
                        }
                     }
                  }
                  // Past the decision window the car is already committed, so it is not stopped.
                  stop = false;
               }

               if (stop) {
                  // The stop is put off until the braking distance reaches the stop point; at
                  // position 20 with brake 10 and stop 40, 30 < 40, so it keeps going.
                  if (position + brakeDistance < stopPosition) {
                     stop = false;
                  }
               } else if (!path.isStarted()) {
                  // On a path that has not started, the car stops only if it cannot follow the car
                  // ahead and can no longer brake before the stop point.
                  if (!this.pathFinder.tryFollow(car, nextCar) && position + brakeDistance >= stopPosition) {
                     stop = true;
                  }
               } else if (speed > 0.0F && position >= RouteUtils3.adjustPositive(sideInfo.getOffsetC(), laneLength)) {
                  this.pathFinder.advance(car);
               }
            } else {
               // Without a path the car must stop.
               stop = true;
            }
         } else {
            stop = false;
         }

         if (stop) {
            // The stop is applied here only when no car is ahead or that car's tail is at or past
            // the stop point; otherwise the stop flag is carried into the following logic below.
            if (nextCar == null || next >= stopPosition) {
               float dx = stopPosition - position;
               if (dx <= 0.0F) {
                  // At or past the stop point, the car is halted if it still moves, or if it
                  // stands 1 or more past the point with a non-zero step.
                  if (speed > 0.0F || dx <= -1.0F && carIndex > 0) {
                     car.halt();
                     Logger logger = LaneCarController.logger;
                     if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Car '" + car.getName() + "' halted after stop position " + dx);
                     }
                  }
               } else if (speed > 0.0F) {
                  // Short of the point, it brakes to 0 within the remaining distance; for example,
                  // position 38 and stop 40 give setRange(0, 2).
                  car.setRange(0.0F, dx);
               }
               return;
            }
         } else {
            // delta is how far the head is past the lane end. With releaseOffset set, beyond =
            // delta - length - offset; delta 20, length 15 and offset 2 give 3, which trims 3 off
            // the route on the next device when the car's feedback is terminal.
            float delta = position - laneLength;
            if (delta > 0.0F) {
               int offset = releaseOffset;
               if (offset >= 0) {
                  float beyond = delta - car.getLength() - offset;
                  if (beyond > 0.0F && this.lane.getOwner3().isTerminal(carPosition.getFeedback(), side)) {
                     Lane path = this.pathFinder.getEntry(car);
                     if (path != null && !path.isEmpty()) {
                        RailDevice nextDevice = path.getSegment();
                        if (nextDevice != null && !path.getItems().isEmpty()) {
                           this.advanceRoute(nextDevice, car, beyond);
                        }
                     }
                  }
               }
            }

            // With no car ahead in this lane and the brake reaching the stop point, the first car
            // on the next device counts as the car ahead.
            if (nextCar == null && position + brakeDistance > stopPosition) {
               Lane path = this.pathFinder.getEntry(car);
               RailDevice nextDevice = null;
               if (path != null) {
                  nextDevice = path.getSegment();
               }
               if (nextDevice != null) {
                  CarPosition cp = nextDevice.getPosition2().getFirst();
                  if (cp != null) {
                     nextCar = cp.getCar();
                     // The car already leads the next device itself, so nothing more is decided.
                     if (nextCar == car) {
                        return;
                     }

                     // The car ahead's tail in this lane's coordinates; lane 50, items 8, position
                     // 5 and length 4 give 59.
                     next = laneLength + path.getItems().getLength() + cp.getPosition() - nextCar.getLength();
                  }
               }
            }

            // With the way clear, a car above the allowed step is set to the limit. An automatic
            // car at its commanded step is raised to the lower of the limit and its own maximum,
            // but only when that is a higher step.
            if (nextCar == null) {
               float maxSpeed = this.computeTargetSpeed(car, sideInfo, position);
               int maxStep = profile.nearestIndex(maxSpeed, 5.0F);
               int step = profile.nearestIndex(speed, 5.0F);
               if (maxStep < step) {
                  car.setSpeed(maxSpeed);
               } else if (control.isAutomatic() && step == carIndex) {
                  float speedx = Math.min(maxSpeed, VehicleUtils.getMaxSpeedOrDefault(car));
                  if (profile.nearestIndex(speedx, 0.0F) > carIndex) {
                     car.setSpeed(speedx);
                     Logger logger = LaneCarController.logger;
                     if (logger.isLoggable(Level.FINE)) {
                        logger.fine("Car '" + car.getName() + "' speeded up to " + speedx + " in lane " + this.lane.getName());
                     }
                  }
               }

               return;
            }
         }

         // delta is the gap to the car ahead; a gap of 1 or less halts any car still at a non-zero
         // step.
         float delta = next - position;
         if (delta <= 1.0F) {
            if (carIndex > 0) {
               car.halt();
               Logger logger = LaneCarController.logger;
               if (logger.isLoggable(Level.WARNING)) {
                  logger.warning("Car '" + car.getName() + "' halted for next at " + position + " with delta " + delta);
               }
            }

            return;
         }

         int speedStep = profile.nearestIndex(nextCar.getSpeed(), 0.0F);
         // A gap of 5 units at the default scale, converted to the car's scale.
         float safetyGap = Scale.DEFAULT_SCALE.convert(scale, 5.0F);
         // The car ahead runs at a lower step.
         if (speedStep < carIndex) {
            // If the gap is within the braking distance down to the car ahead's step plus the
            // safety gap, the car brakes to that speed; delta 12, gap 4, next 20 and own 40 give
            // setRange(20, 8).
            if (delta <= (speedStep == 0 ? brakeDistance : mass.massDelay(carIndex, speedStep, profile) / scaleRatio) + safetyGap) {
               float nextSpeed = profile.speedAt(speedStep);
               if (nextSpeed < speed) {
                  float dx = Math.max(0.0F, delta - safetyGap);
                  car.setRange(nextSpeed, dx);
                  Logger logger = LaneCarController.logger;
                  if (logger.isLoggable(LaneCarController.logLevel)) {
                     logger.log(
                           LaneCarController.logLevel,
                           "Car '"
                                 + car.getName()
                                 + "' brakes at "
                                 + position
                                 + " to "
                                 + nextSpeed
                                 + " km/h with distance "
                                 + dx
                                 + " in lane "
                                 + this.lane.getName()
                     );
                  }
               }

               return;
            }

            // A stop carried down from above is applied here, but braking starts only once the
            // remaining distance is below the braking distance.
            if (stop) {
               float dx = stopPosition - position;
               if (dx <= 0.0F) {
                  if (speed > 0.0F || dx <= -1.0F && carIndex > 0) {
                     car.halt();
                     Logger logger = LaneCarController.logger;
                     if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Car '" + car.getName() + "' halted after stop position " + dx + " with delta " + delta);
                     }
                  }
               } else if (speed > 0.0F && dx < brakeDistance) {
                  car.setRange(0.0F, dx);
               }

               return;
            }
         } else {
            // The car ahead is not slower, so a pending stop is handled the same way as above.
            if (stop) {
               float dx = stopPosition - position;
               if (dx <= 0.0F) {
                  if (speed > 0.0F || dx <= -1.0F && carIndex > 0) {
                     car.halt();
                     Logger logger = LaneCarController.logger;
                     if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Car '" + car.getName() + "' halted after stop position " + dx);
                     }
                  }
               } else if (speed > 0.0F && dx < brakeDistance) {
                  car.setRange(0.0F, dx);
               }

               return;
            }

            // Cars at the same step that close within the safety gap drop this car one step, and
            // only when it runs above step 1.
            if (speedStep == carIndex && delta <= safetyGap && carIndex > 1) {
               float slowerSpeed = profile.speedAt(carIndex - 1);
               if (slowerSpeed < speed) {
                  car.setSpeed(slowerSpeed);
                  Logger logger = LaneCarController.logger;
                  if (logger.isLoggable(LaneCarController.logLevel)) {
                     logger.log(
                           LaneCarController.logLevel,
                           "Car '" + car.getName() + "' slowed down at " + position + " with one step at delta " + delta + " in lane " + this.lane.getName()
                     );
                  }
               }

               return;
            }
         }

         // Same limit rules as the clear-way case, except that raising the speed also needs a gap
         // larger than the safety gap plus the braking distance.
         float maxSpeed = this.computeTargetSpeed(car, sideInfo, position);
         int maxStepx = profile.nearestIndex(maxSpeed, 5.0F);
         int stepx = profile.nearestIndex(speed, 5.0F);
         if (maxStepx < stepx) {
            car.setSpeed(maxSpeed);
         } else if (delta > safetyGap + brakeDistance && control.isAutomatic() && stepx == carIndex) {
            float speedx = Math.min(maxSpeed, VehicleUtils.getMaxSpeedOrDefault(car));
            if (profile.nearestIndex(speedx, 0.0F) > carIndex) {
               car.setSpeed(speedx);
               Logger logger = LaneCarController.logger;
               if (logger.isLoggable(LaneCarController.logLevel)) {
                  logger.log(
                        LaneCarController.logLevel,
                        "Car '" + car.getName() + "' speeded up to " + speedx + " with next at " + delta + " in lane " + this.lane.getName()
                  );
               }
            }
         }

         return;
      }

      // With the route inactive or the lane unlocked, the car's route is claimed back; a true
      // result also turns off the blinker.
      boolean hasBrokenLock = this.pathFinder.claimRoute(car, positions);
      if (hasBrokenLock) {
         this.resetBlinking(car);
      }

      if (car.getSpeed() > 0.0F) {
         car.stop();
         Logger logger = LaneCarController.logger;
         if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Car '" + car.getName() + "' stopped because route inactive");
         }
      }
   }

   public void positionsChanged(CarList positions) {
      // An empty lane releases every lock and stops the task; otherwise a 500 ms check starts only
      // if none is running.
      if (positions.isEmpty()) {
         this.reset();
      } else if (this.checkTask.get() == null) {
         this.scheduleCheck(500L);
      }
   }

   final void checkCars() {
      // Only standing, unreserved cars are rechecked, and the loop ends early when the thread is
      // interrupted.
      for (CarPosition p : this.lane.getPosition2().getCars()) {
         if (Thread.currentThread().isInterrupted()) {
            return;
         }

         if (!p.isReserved()) {
            TrackPiece2 car = p.getCar();
            if (car.getSpeed() == 0.0F) {
               this.controlCar(car);
            }
         }
      }
   }

   public void reset() {
      this.pathFinder.releaseAll();
      this.replaceCheckTask(null);
   }

   public void releaseLocks(TrackPiece2 car) {
      this.pathFinder.revoke(car);
   }


   public void redirectAtSignal(Signal3 signal) {
      // Acts only when the signal has a position in the owner's feedback set; RouteRedirector does
      // the actual list change.
      FeedbackSet2 view = this.lane.getOwner3();
      TrackPosition position = view.getByLine(signal);
      if (position != null && position.hasPosition()) {
         this.lane.updatePosition(new RouteRedirector(this, view, signal, position));
      }
   }

   public void placeAtSignal(final Signal3 signal, final TrackPiece2 car) {
      if (car == null) {
         return;
      }

      this.lane.updatePosition(new Handler() {
         @Override
         public CarList apply(RailDevice device, CarList positions) {
            int carIndex = positions.findIndex(car);
            CarPosition carPosition = carIndex < 0 ? null : positions.get(carIndex);
            // A car already in the list and unreserved is left where it is.
            if (carPosition != null && !carPosition.isReserved()) {
               return positions;
            } else {
               FeedbackSet2 view = device.getOwner3();
               TrackPosition position = view.getByLine(signal);
               if (position == null) {
                  return positions;
               } else {
                  TrackSide side = positions.getDirection();
                  // In the previous direction, positions are measured from the lane end, so the
                  // signal's far edge becomes length minus its end.
                  float position0 = side.isPrev() ? device.getLength() - position.getEnd() : position.getPosition();
                  int signalIndex = RouteUtils3.indexOfNode(positions, view, signal);
                  if (signalIndex < 0) {
                     return positions;
                  }

                  position0 += VehicleUtils.getSignalOffset(car, signal);
                  double headPos = CarPosition.distanceOf(car, position0);
                  // A car that was absent is inserted at the signal's index, and a car already
                  // there is updated in place. Otherwise it is moved; removing an earlier entry
                  // shifts the target down by one, so car 1 with signal index 3 is inserted at 2.
                  return carIndex < 0
                        ? positions.insert(signalIndex, CarPosition.of(car, signal, headPos))
                        : (
                        carIndex == signalIndex
                              ? positions.set(signalIndex, carPosition.atSignal(signal, headPos))
                              : positions.remove(carIndex)
                                 .insert(carIndex < signalIndex ? signalIndex - 1 : signalIndex, carPosition.atSignal(signal, headPos))
                  );
               }
            }
         }
      });
   }

   public void updateAtSignal(final Signal3 signal, final TrackPiece2 car) {
      this.lane.updatePosition(new Handler() {
         @Override
         public CarList apply(RailDevice device, CarList positions) {
            // Without a car, the entry at the signal's index is removed; otherwise placement
            // follows placeAtSignal, but without skipping unreserved cars.
            if (car == null) {
               int signalIndex = positions.indexOfSignal(signal);
               return signalIndex >= 0 ? positions.remove(signalIndex) : positions;
            } else {
               int carIndex = positions.findIndex(car);
               FeedbackSet2 view = device.getOwner3();
               TrackPosition position = view.getByLine(signal);
               if (position == null) {
                  return positions;
               } else {
                  TrackSide side = positions.getDirection();
                  float position0 = side.isPrev() ? device.getLength() - position.getEnd() : position.getPosition();
                  int signalIndex = RouteUtils3.indexOfNode(positions, view, signal);
                  if (signalIndex < 0) {
                     return positions;
                  }

                  position0 += VehicleUtils.getSignalOffset(car, signal);
                  double headPos = CarPosition.distanceOf(car, position0);
                  return carIndex < 0
                        ? positions.insert(signalIndex, CarPosition.of(car, signal, headPos))
                        : (
                        carIndex == signalIndex
                              ? positions.set(signalIndex, positions.get(carIndex).atSignal(signal, headPos))
                              : positions.remove(carIndex)
                                 .insert(carIndex < signalIndex ? signalIndex - 1 : signalIndex, positions.get(carIndex).atSignal(signal, headPos))
                  );
               }
            }
         }
      });
   }

   public void advanceRoute(RailDevice device, final TrackPiece2 car, float offset) {
      device.updatePosition(new Handler() {
         @Override
         public CarList apply(RailDevice target, CarList positions) {
            int index = positions.findIndex(car);
            if (index < 0) {
               return positions;
            } else {
               CarPosition p = positions.get(index);
               if (!p.isReserved()) {
                  return positions;
               } else {
                  // Shortens the reserved car's route by the offset using tailOf; an unreserved or
                  // missing car is left alone.
                  TrackRoute blocks = p.getFunctions();
                  TrackRoute newBlocks = blocks.tailOf(offset);
                  // Identity check: when tailOf returns the same route, the list is left
                  // unchanged.
                  return blocks == newBlocks ? positions : positions.set(index, p.withRoute(newBlocks));
               }
            }
         }
      });
   }

   public void adjustStopPoint(CarPosition p, float offset) {
      // A tail at or inside the lane start clears the route. A negative offset trims that much off
      // the route's end, and the trim is applied only if the car still has functions when the
      // handler runs.
      if (offset >= 0.0F) {
         this.clearCarPosition(p.getCar());
      } else {
         TrackRoute blocks = p.getFunctions();
         final TrackRoute newBlocks = blocks.trimEnd(-offset);
         if (blocks != newBlocks) {
            final TrackPiece2 car = p.getCar();
            this.lane.updatePosition(new Handler() {
               @Override
               public CarList apply(RailDevice device, CarList positions) {
                  int carIndex = positions.findIndex(car);
                  if (carIndex < 0) {
                     return positions;
                  } else {
                     CarPosition carPosition = positions.get(carIndex);
                     return !carPosition.hasFunctions() ? positions : positions.set(carIndex, carPosition.withRoute(newBlocks));
                  }
               }
            });
         }
      }
   }

   void resetBlinking(TrackPiece2 car) {
      // Sets the car's turn signal to NONE.
      VehicleUtils.setTurnSignal(car, TurnDirection.NONE);
      Logger logger = LaneCarController.logger;
      if (logger.isLoggable(Level.FINE)) {
         logger.fine("Reset blinking in lane " + this.lane.getName());
      }
   }
}
