/*
 * Marks a track element over a TrackPiece2 as a permission for cars. It produces the
 * CAR_PERMISSION action and reports CAR as its path and LANE as its category, while storage and
 * matching stay in TrackElement.
 */
package app.layout.model2;

public final class CarPermission extends TrackElement<TrackPiece2, RailDevice> {

    public CarPermission(TrackPiece2 track, RailDevice type, Permission value, int trackId) {
        super(track, type, value, trackId);
    }

    @Override
    public ActionType createState() {
        return ActionType.CAR_PERMISSION;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires the exact class, so a subclass or another TrackElement kind with the same data
        // never compares equal.
        if (obj == null || CarPermission.class != obj.getClass()) {
            return false;
        }
        return matches((CarPermission) obj);
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.CAR;
    }

    @Override
    public VehicleKind getCategory() {
        return VehicleKind.LANE;
    }
}
