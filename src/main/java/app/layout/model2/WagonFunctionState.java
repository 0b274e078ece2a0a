package app.layout.model2;

public final class WagonFunctionState extends FunctionItem<Wagon> {
   public WagonFunctionState(Wagon route, TrackStep distance, int function) {
      super(route, distance, function);
   }

   @Override
   public ActionType getActionType() {
      return ActionType.WAGON_FUNCTION;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && WagonFunctionState.class == o.getClass()) {
         // Exact class comparison keeps equals symmetric. The field comparison is left to isSameAs
         // in the superclass.
         return this.isSameAs((WagonFunctionState) o);
      } else {
         return false;
      }
   }

   @Override
   public VehicleKind getVehicleKind() {
      return VehicleKind.WAGON;
   }
}
