package app.loco.command;

import app.layout.model2.RouteView;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Command that only refers to a vehicle.
 */
public final class VehicleOnlyCommand extends VehicleOp<RouteView> {

    /**
     * Creates a new instance of VehicleOnlyCommand
     * 
     * @param vehicle
     *            the vehicle
     */
    public VehicleOnlyCommand(RouteView vehicle) {
        // Bound to RouteView rather than a type parameter.
        super(vehicle);
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        listener.requestVehicleState(vehicle);
    }

    /**
     * Supersedes an earlier command of this type for the same vehicle, compared by identity.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof VehicleOnlyCommand) {
            VehicleOp<?> c = (VehicleOnlyCommand) e;

            if (this.vehicle == c.vehicle) {
                return true;
            }
        }

        return false;
    }
}
