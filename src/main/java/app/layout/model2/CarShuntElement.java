/*
 * Plan element that binds a TrackPiece2 connector, a SpeedLimit2 kind and a delay, reported as a
 * CAR_SHUNT action on the CAR path.
 */
package app.layout.model2;

public final class CarShuntElement extends TypedConnection<TrackPiece2> {

    public CarShuntElement(TrackPiece2 connector, SpeedLimit2 kind, int delay) {
        super(connector, kind, delay);
    }

    @Override
    public ActionType createState() {
        return ActionType.CAR_SHUNT;
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.CAR;
    }

    @Override
    public boolean equals(Object obj) {
        // Only another CarShuntElement can match; sameConnector decides the rest.
        if (this == obj)
            return true;
        else if (obj != null && CarShuntElement.class == obj.getClass()) {
            return sameConnector((CarShuntElement) obj);
        } else {
            return false;
        }
    }

}
