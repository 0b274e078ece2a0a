/*
 * Repositions cars at one signal inside a device's car list when it runs as a Handler. If the
 * signal's entry is first or not found, it looks at the neighboring device on the chosen side and
 * inserts that device's single waiting car. Otherwise it moves the preceding car to the signal,
 * removing a reserved car from the list first and remembering it in pendingCar. The onEvent hook
 * then releases that car's locks and clears its blinker through the owning controller.
 */
package app.signal;

import app.layout.model2.FeedbackSet2;
import app.layout.model2.Handler;
import app.layout.model2.TrackSection;
import app.layout.model2.RailDevice;
import app.layout.model2.RouteUtils3;
import app.layout.model2.RouteView;
import app.layout.model2.Signal3;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackPosition;
import app.layout.model2.TrackSide;
import c.a.n.e.table.GroupNode;
import c.a.n.e.table.TrackNode;
import app.collect.immutable.ListDeque;

class RouteRedirector extends Handler {
   /**
    * Set only in apply when a reserved car is removed; read later by onEvent.
    */
   private TrackPiece2 pendingCar;

   final LaneCarController owner;

   final FeedbackSet2 feedbacks;

   final Signal3 signal;

   final TrackPosition position;


   RouteRedirector(LaneCarController owner, FeedbackSet2 feedbacks, Signal3 signal, TrackPosition position) {
      this.owner = owner;
      this.feedbacks = feedbacks;
      this.signal = signal;
      this.position = position;
   }

   private TrackPiece2 findNeighborCar(RailDevice device, TrackSide side) {
      // Returns a car only when exactly one was collected along the side's path; none or several
      // give null.
      TrackNode node = RouteUtils3.getPath(device, side);
      if (node != null && node.isValid()) {
         ListDeque cars = ListDeque.empty();
         node.findFirst(new EventForwarder(cars));
         if (cars.size() == 1) {
            return (TrackPiece2) cars.firstElement();
         }
      }
      return null;
   }

   private CarList redirectRoute(RailDevice device, CarList positions) {
      int index = this.feedbacks.indexOfLine(this.signal);
      int count = this.feedbacks.size();
      TrackSide side = TrackSide.NONE;
      // Picks the side to look at. The first signal looks back when there are several signals or
      // the device's signal state is valid, and the last signal looks forward. A middle signal
      // looks back or forward only when it lies within half a spacing of the device's start or
      // end; for example, length 40 and 5 signals give a margin of 5.
      if (index != 0) {
         if (index + 1 != count) {
            if (count > 1 && index > 0) {
               float pad = device.getLength();
               float gap = pad / (count - 1) * 0.5F;
               TrackPosition p = this.feedbacks.getAt(index);
               if (p.getPosition() < gap) {
                  side = TrackSide.PREV;
               } else if (p.getEnd() > pad - gap) {
                  side = TrackSide.NEXT;
               }
            }
         } else {
            side = TrackSide.NEXT;
         }
      } else if (count > 1 || device.getSignalState().isValid()) {
         side = TrackSide.PREV;
      }

      if (side.isSet()) {
         TrackPiece2 neighbor = this.findNeighborCar(device, side);
         if (neighbor != null) {
            // In the NEXT direction the position is measured from the device's end.
            float positionx = side.isNext() ? device.getLength() - this.position.getEnd() : this.position.getPosition();
            positionx += VehicleUtils.getSignalOffset(neighbor, this.signal);
            double headPosition = CarPosition.distanceOf(neighbor, positionx);
            return positions.insert(positions.tailIndex(), CarPosition.of(neighbor, this.signal, headPosition));
         }
      }

      return positions;
   }

   // Adds the last car of a device on the node's side when it runs moving beyond the device's length.
   static GroupNode collectWaitingCar(ListDeque cars, GroupNode node) {
      TrackSection element = node.getElement();
      if (element instanceof RailDevice) {
         RailDevice device = (RailDevice) element;
         CarList positions = device.getPosition2();
         if (!positions.isEmpty() && positions.getDirection() == node.getSide()) {
            CarPosition p = positions.getLast();
            RouteView car = p.getCar();
            if (car.getSpeedStep() > 0 && p.hasFunctions() && p.getPosition() > device.getLength()) {
               cars.add(car);
            }
         }
      }
      return null;
   }

   @Override
   public void onEvent(RailDevice device) {
      TrackPiece2 car = this.pendingCar;
      if (car != null) {
         this.owner.releaseLocks(car);
         this.owner.resetBlinking(car);
      }
   }

   @Override
   public CarList apply(RailDevice device, CarList positions) {
      int index = RouteUtils3.indexOfNode(positions, this.feedbacks, this.signal);
      // An index of 0 or less means there is no earlier car here, so a neighbor car is brought in
      // instead.
      if (index <= 0) {
         return this.redirectRoute(device, positions);
      } else {
         float position;
         if (positions.getDirection().isPrev()) {
            position = device.getLength() - this.position.getEnd();
         } else {
            position = this.position.getPosition();
         }

         if (index < positions.size()) {
            CarPosition np = positions.get(index);
            if (np.getFeedback() == this.signal) {
               TrackPiece2 nc = np.getCar();
               float nPos = VehicleUtils.getSignalOffset(nc, this.signal) + position;
               // If the car already at the signal is within max(0.3 times its length, 2) of its
               // stop mark, the list stays as it is; a length of 10 gives a tolerance of 3.
               if (np.getPosition() < nPos + Math.max(nc.getLength() * 0.3F, 2.0F)) {
                  return positions;
               }
            }
         }

         --index;
         CarPosition p = positions.get(index);
         TrackPiece2 neighbor = p.getCar();
         if (p.isReserved()) {
            // A reserved car is taken out of the list and remembered in pendingCar only when the
            // removal actually changed the list.
            CarList updatedPositions = positions.removeCar(neighbor);
            if (updatedPositions != positions) {
               this.pendingCar = neighbor;
               positions = updatedPositions;
            }
         }

         double headPos = CarPosition.distanceOf(neighbor, position + VehicleUtils.getSignalOffset(neighbor, this.signal));
         return positions.set(index, p.atSignal(this.signal, headPos));
      }
   }
}
