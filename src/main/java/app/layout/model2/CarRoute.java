/*
 * Ties a TrackPiece2 tile to a Locomotive2 through ResourcePair and reports the CAR_ROUTE action
 * and the CAR vehicle kind. equals matches only another object of exactly this class whose pair
 * fields satisfy isPairEqual.
 */
package app.layout.model2;

public final class CarRoute extends ResourcePair<TrackPiece2, Locomotive2> {

    public CarRoute(TrackPiece2 tile, Locomotive2 loco, RoutePhase phase, int index) {
        super(tile, loco, phase, index);
    }

    @Override public ActionType createState() {
        return ActionType.CAR_ROUTE;
    }
    @Override public boolean equals(Object o) {
        return this == o || o != null && CarRoute.class == o.getClass() && isPairEqual((CarRoute) o);
    }

    /**
     * The target is a car.
     */
    @Override
    public VehicleKind getPath() {
        return VehicleKind.CAR;
    }
}
