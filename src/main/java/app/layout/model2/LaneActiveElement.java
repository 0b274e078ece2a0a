/*
 * Plan element that binds a RailDevice to a RelayState and a delay, reported as a LANE_ACTIVE
 * action on the LANE path.
 */
package app.layout.model2;

public final class LaneActiveElement extends SettingsItem<RailDevice> {


    public LaneActiveElement(RailDevice station, RelayState state, int delay) {
        super(station, state, delay);
    }

    @Override
    public ActionType createState() {
        return ActionType.LANE_ACTIVE;
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.LANE;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj != null && LaneActiveElement.class == obj.getClass()) {
            return isSameAs((LaneActiveElement) obj);
        } else {
            return false;
        }
    }

}
