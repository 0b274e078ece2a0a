/*
 * Lane trigger bound to a rail device, with a side filter and an optional car type. createAction
 * chooses one of six LaneState handlers by the state kind. After activate, a handler registers
 * with the device and receives list, side or signal changes. When its condition holds for a car
 * that canUse accepts, submit reports that car to the StateListener. canUse requires the exact
 * target piece when one is set; otherwise it needs a matching car type, and a null type accepts
 * any car.
 */
package app.layout.model2;

import app.event.listener.ControllerListener;
import app.signal.CarList;
import app.signal.CarPosition;

import java.util.Iterator;

public final class CarLaneState extends TrackPiece<TrackPiece2, RailDevice> {
   private final CarType route;

   public CarLaneState(TrackPiece2 piece, CarType route, RailDevice device, TrackSide side, GroupState state) {
      super(piece, device, side, state);
      this.route = route;
   }

   @Override
   public MovementHandler createAction(StateListener target) {
      CarLaneState.LaneState result;
      switch(this.getKind3()) {
      case RESERVE:
         result = new CarLaneState.ReserveState(target);
         break;
      case ENTER:
         result = new CarLaneState.EnterState(target);
         break;
      case WAIT:
         result = new CarLaneState.WaitState(target);
         break;
      case READY:
         result = new CarLaneState.ReadyState(target);
         break;
      case LEAVE:
         result = new CarLaneState.LeaveState(target);
         break;
      case RELEASE:
         result = new CarLaneState.ReleaseState(target);
         break;
      // Kinds outside the six listed yield no handler, so the caller gets null.
      default:
         result = null;
      }

      return result;
   }

   @Override
   public ComponentType getKind() {
      return ComponentType.LANE;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && CarLaneState.class == o.getClass()) {
         // Exact class check, then superclass kind plus route identity through sameLane.
         return this.sameLane((CarLaneState)o);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      // The route is folded into the superclass hash; a null route adds 0.
      result = result * 31 + (this.route != null ? this.route.hashCode() : 0);
      return result;
   }

   public boolean sameLane(CarLaneState other) {
      boolean same = this.isSameKind(other);
      // The route is compared by identity, not equals.
      same = same && this.route == other.route;
      return same;
   }

   public CarType getRoute() {
      return this.route;
   }

   public String toString() {
      RailDevice device = this.getBinding();
      // Prints "-" when no device is bound.
      String name = device != null ? device.getName() : "-";
      return "Car lane='" + name + "', state=" + this.getKind3();
   }

   final class ReleaseState extends CarLaneState.LaneState {
      public ReleaseState(StateListener target) {
         super(target);
      }

      /**
       * Fires when the first car of the passed list is not reserved, and the device's own list
       * either lacks it or holds it reserved. The side must be both or equal the device filter,
       * and must also cover the passed list's direction.
       */
      public void onCarsChanged(RailDevice device, CarList cars) {
         TrackSide side = CarLaneState.this.getKind2();
         boolean matches = side.isBoth() || side == device.getFilter();
         matches = matches && side.covers(cars.getDirection());
         if (matches) {
            CarPosition first = cars.getFirst();
            if (first != null && !first.isReserved()) {
               TrackPiece2 car = first.getCar();
               CarPosition current = device.getPosition2().findCar(car);
               if ((current == null || current.isReserved()) && this.canUse(car)) {
                  this.submit(car);
               }
            }
         }

      }

      /**
       * The release handler never accepts an object.
       */
      public final boolean accepts(SortableObject object) {
         return false;
      }
   }

   final class LeaveState extends CarLaneState.LaneState {
      public LeaveState(StateListener target) {
         super(target);
      }

      public final boolean accepts(SortableObject object) {
         return false;
      }

      /**
       * Needs the side to be both or the device filter, and RouteUtils3 to give a defined kind for
       * it. It looks up the target piece's position when one is set, else the first position. It
       * submits only when that car's speed is exactly 0.0.
       */
      public void onSideChanged(RailDevice device, TrackSide side) {
         boolean matches = side.isBoth() || side == device.getFilter();
         matches = matches && !RouteUtils3.getKindFor(device, side).isUndefined();
         if (matches) {
            CarList cars = device.getPosition2();
            TrackPiece2 piece = CarLaneState.this.getTarget();
            CarPosition position;
            if (piece != null) {
               position = cars.findCar(piece);
            } else {
               position = cars.getFirst();
            }

            if (position != null) {
               TrackPiece2 car = position.getCar();
               if (car.getSpeed() == 0.0F && this.canUse(car)) {
                  this.submit(car);
               }
            }
         }

      }
   }

   final class ReadyState extends CarLaneState.LaneState {
      public ReadyState(StateListener target) {
         super(target);
      }

      public final boolean accepts(SortableObject object) {
         return false;
      }

      /**
       * Every started window in the passed signal set whose piece is usable and absent from the
       * device's track ref is submitted. One call can therefore submit several pieces.
       */
      public void onTrackSignalsChanged(RailDevice device, TrackSignalSet signals) {
         TrackSide side = CarLaneState.this.getKind2();
         if(side.isBoth() || side == device.getFilter()) {
            Iterator<TimeWindow> entries = signals.iterator();

            while(true) {
               TimeWindow entry;
               // The inner loop skips windows that have not started; an exhausted iterator ends
               // the whole method.
               do {
                  if(!entries.hasNext()) {
                     return;
                  }

                  entry = entries.next();
               } while(!entry.isStarted());

               TrackPiece2 piece = entry.getItem();
               if(this.canUse(piece) && device.getTrackRef().find(piece) == null) {
                  this.submit(piece);
               }
            }
         }
      }
   }

   final class WaitState extends CarLaneState.LaneState {
      /**
       * Volatile, so accepts sees the value written by the device callback whichever thread calls
       * it.
       */
      private volatile TrackPiece2 pending;

      public WaitState(StateListener target) {
         super(target);
      }

      public final boolean accepts(SortableObject object) {
         return this.pending != null;
      }

      /**
       * Scans the device's own track ref, not the passed set, and stops at the first started,
       * usable piece. That piece becomes pending, and it is submitted only when the passed set has
       * no started window for it. If the side does not match or no piece qualifies, pending is
       * cleared.
       */
      public void onTrackSignalsChanged(RailDevice device, TrackSignalSet signals) {
         TrackSide side = CarLaneState.this.getKind2();
         if (side.isBoth() || side == device.getFilter()) {
            Iterator<TimeWindow> entries = device.getTrackRef().iterator();

            while(entries.hasNext()) {
               TimeWindow entry = entries.next();
               if (entry.isStarted()) {
                  TrackPiece2 piece = entry.getItem();
                  if (this.canUse(piece)) {
                     this.pending = piece;
                     TimeWindow found = signals.find(piece);
                     if (found == null || !found.isStarted()) {
                        this.submit(piece);
                     }

                     return;
                  }
               }
            }
         }

         this.pending = null;
      }
   }

   final class EnterState extends CarLaneState.LaneState {
      private volatile TrackPiece2 pending;

      public EnterState(StateListener target) {
         super(target);
      }

      /**
       * Takes the first unlocked car in the device's list. It becomes pending, and it is submitted
       * only when the passed list holds that car as reserved. A side mismatch or no usable car
       * clears pending.
       */
      public void onCarsChanged(RailDevice device, CarList cars) {
         TrackSide side = CarLaneState.this.getKind2();
         CarList current = device.getPosition2();
         boolean matches = side.isBoth() || side == current.getDirection();
         if (matches) {
            CarPosition position = current.firstUnlocked();
            if (position != null) {
               TrackPiece2 car = position.getCar();
               if (this.canUse(car)) {
                  this.pending = car;
                  CarPosition previous = cars.findCar(car);
                  if (previous != null && previous.isReserved()) {
                     this.submit(car);
                  }

                  return;
               }
            }
         }

         this.pending = null;
      }

      /**
       * True while the last callback found a usable car, even if that car was not submitted.
       */
      public final boolean accepts(SortableObject object) {
         return this.pending != null;
      }
   }

   final class ReserveState extends CarLaneState.LaneState {
      private volatile TrackPiece2 pending;

      public ReserveState(StateListener target) {
         super(target);
      }

      /**
       * Takes the last car in the device's list, which must be reserved. It becomes pending, and
       * it is submitted only when the passed list does not contain it. Otherwise pending is
       * cleared.
       */
      public void onCarsChanged(RailDevice device, CarList cars) {
         TrackSide side = CarLaneState.this.getKind2();
         CarList current = device.getPosition2();
         boolean matches = side.isBoth() || side == current.getDirection();
         if (matches) {
            CarPosition last = current.getLast();
            if (last != null && last.isReserved()) {
               TrackPiece2 car = last.getCar();
               if (this.canUse(car)) {
                  this.pending = car;
                  if (!cars.containsCar(car)) {
                     this.submit(car);
                  }

                  return;
               }
            }
         }

         this.pending = null;
      }

      public final boolean accepts(SortableObject object) {
         return this.pending != null;
      }
   }

   abstract class LaneState extends ControllerListener implements MovementHandler {
      private final StateListener target;

      public LaneState(StateListener target) {
         this.target = target;
      }

      protected final boolean canUse(TrackPiece2 car) {
         // A set target piece wins over the route: then only that exact piece, by identity, is
         // usable. For example, with a target, a car of the right type but a different object is
         // refused.
         TrackPiece2 piece = CarLaneState.this.getTarget();
         boolean usable = false;
         if (piece != null) {
            usable = piece == car;
         } else {
            CarType type = CarLaneState.this.getRoute();
            usable = type == null || type.equals(car.getCarType());
         }

         return usable;
      }

      /**
       * Unregisters when the device goes away, so the handler stops receiving events from it.
       */
      public final void onDeviceRemoved(RailDevice device) {
         device.removeListener(this);
      }

      public final void close() {
         // Does nothing when no device is bound; this pairs with activate, which registers on the
         // same binding.
         RailDevice device = CarLaneState.this.getBinding();
         if (device != null) {
            device.removeListener(this);
         }

      }

      protected final void submit(TrackPiece2 car) {
         this.target.onChange(this, car);
      }

      public final void activate() {
         // No events reach the handler before this call; close undoes it.
         RailDevice device = CarLaneState.this.getBinding();
         if (device != null) {
            device.addListener(this);
         }

      }
   }
}
