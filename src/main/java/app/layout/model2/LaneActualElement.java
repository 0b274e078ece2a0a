/*
 * Plan element that ties a RailDevice and a delay to a LANE_ACTUAL_CAR action on the LANE path; it
 * adds no fields to ElementBase.
 */
package app.layout.model2;

public final class LaneActualElement extends ElementBase<RailDevice> {

    public LaneActualElement(RailDevice station, int delay) {
        super(station, delay);
    }

    @Override
    public ActionType createState() {
        return ActionType.LANE_ACTUAL_CAR;
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.LANE;
    }

}
