/*
 * Typed connection over a RouteLink that always reports the WAGON_SHUNT action and the WAGON
 * vehicle kind, and equals another ShuntRoute of the exact same class with the same connector.
 */
package app.layout.model2;

public final class ShuntRoute extends TypedConnection<RouteLink> {

    public ShuntRoute(RouteLink details, SpeedLimit2 speed, int index) {
        super(details, speed, index);
    }

    @Override
    public ActionType createState() {
        return ActionType.WAGON_SHUNT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || ShuntRoute.class != o.getClass()) {
            return false;
        }
        ShuntRoute that = (ShuntRoute) o;
        return sameConnector(that);
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.WAGON;
    }
}
