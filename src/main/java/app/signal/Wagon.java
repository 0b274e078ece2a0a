package app.signal;

import app.layout.model2.Direction;
import app.layout.model2.RouteLink;

/**
 * Directed item over a RouteLink whose status is always WAGON; of() orients it FORWARD, and
 * reversed returns a new Wagon with the flipped direction, leaving the original unchanged.
 */
public final class Wagon extends AbstractDirectedItem<RouteLink> {
    private Wagon(RouteLink target, Direction direction) {
        super(target, direction);
    }

    public static Wagon of(RouteLink target) {
        return withDirection(target, Direction.FORWARD);
    }

    public static Wagon withDirection(RouteLink target, Direction direction) {
        return new Wagon(target, direction);
    }

    @Override
    public VehicleType getStatus() {
        return VehicleType.WAGON;
    }

    /**
     * Returns the same RouteLink as getTarget.
     */
    public RouteLink getVehicle() {
        return target;
    }

    @Override
    public Vehicle reversed() {
        return new Wagon(target, direction.reverse());
    }
}
