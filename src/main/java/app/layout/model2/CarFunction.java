/*
 * A FunctionCommand for a car, reporting CAR_FUNCTION as its action type and VehicleKind.CAR as
 * its kind.
 */
package app.layout.model2;

/**
 * An action that switches a function of a car.
 */
public final class CarFunction extends FunctionCommand<TrackPiece2> {

    public CarFunction(TrackPiece2 car, TrackStep step, int id) {
        super(car, step, id);
    }

    @Override
    public ActionType createState() {
        return ActionType.CAR_FUNCTION;
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.CAR;
    }

    @Override
    public boolean equals(Object o) {
        // The exact-class test keeps subclasses and other FunctionCommand types unequal, and only
        // then does sameItem compare the rest.
        return this == o || o != null && CarFunction.class == o.getClass() && sameItem((CarFunction) o);
    }
}
