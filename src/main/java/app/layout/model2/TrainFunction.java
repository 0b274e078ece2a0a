/*
 * Function command for a rolling stock. It reports TRAIN_FUNCTION as its action state and TRAIN as
 * its vehicle kind.
 */
package app.layout.model2;

public final class TrainFunction 
        extends FunctionCommand<RollingStock>{
    
    public TrainFunction(RollingStock train, TrackStep step, int item) {
        super(train, step, item);
    }
    
    @Override
    public ActionType createState() {
        return ActionType.TRAIN_FUNCTION;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        // The class must match exactly, so a subclass or another command type is never equal, even
        // with the same item.
        if (obj != null && TrainFunction.class == obj.getClass()) {
            return sameItem((TrainFunction) obj);
        }
        else {
            return false;
        }
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.TRAIN;
    }
}
