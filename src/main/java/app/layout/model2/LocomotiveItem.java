/*
 * Pairs a Train with a SpeedLimit2 and an index as a shunting action of type LOCOMOTIVE_SHUNT for
 * vehicle kind LOCOMOTIVE. Equality requires the exact class, then compares through sameConnector.
 */
package app.layout.model2;

/**
 * The shunting action of a locomotive: its shunting speed limit.
 */
public final class LocomotiveItem extends TypedConnection<Train> {

    public LocomotiveItem(Train locomotive, SpeedLimit2 speed, int index) {
        super(locomotive, speed, index);
    }

    @Override
    public ActionType createState() {
        return ActionType.LOCOMOTIVE_SHUNT;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o != null && LocomotiveItem.class == o.getClass()
                && sameConnector((LocomotiveItem) o);
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.LOCOMOTIVE;
    }
}
