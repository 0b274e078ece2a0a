package app.layout.model2;

public final class WagonFunctionState extends FunctionCommand<RouteLink> {
   public WagonFunctionState(RouteLink route, TrackStep distance, int function) {
      super(route, distance, function);
   }

   @Override
   public ActionType createState() {
      return ActionType.WAGON_FUNCTION;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && WagonFunctionState.class == o.getClass()) {
         // Exact class comparison keeps equals symmetric. The field comparison is left to sameItem
         // in the superclass.
         return this.sameItem((WagonFunctionState) o);
      } else {
         return false;
      }
   }

   @Override
   public VehicleKind getPath() {
      return VehicleKind.WAGON;
   }
}
