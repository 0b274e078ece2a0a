/*
 * Speed state tracked for a rail device lane. It reports LANE_SPEED as its action type and LANE as
 * both vehicle kind and path. Equality needs the exact class plus the superclass's sameTracker
 * check.
 */
package app.layout.model2;

public final class LaneSpeedState extends TrackedItem<RailDevice> {
   public LaneSpeedState(RailDevice device, Speed speed, int value) {
      super(device, speed, value);
   }

   @Override
   public ActionType createState() {
      return ActionType.LANE_SPEED;
   }

   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && LaneSpeedState.class == o.getClass()) {
         return this.sameTracker((LaneSpeedState)o);
      } else {
         return false;
      }
   }

   public VehicleKind getVehicleKind() {
      return VehicleKind.LANE;
   }

   /**
    * The target is a lane.
    */
   @Override
   public VehicleKind getPath() {
      return VehicleKind.LANE;
   }
}
