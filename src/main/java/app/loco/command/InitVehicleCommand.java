/*
 * Queues the initialization of one vehicle, handing only the vehicle to the handler; the command
 * carries no further data.
 */
package app.loco.command;

import app.layout.model2.RouteView;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Initialize vehicle command.
 */
public final class InitVehicleCommand<V extends RouteView> extends VehicleOp<V> {

    /**
     * Instantiates a new initializing command.
     * 
     * @param vehicle
     *            the vehicle
     */
    public InitVehicleCommand(V vehicle) {
        super(vehicle);
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Hands the vehicle to initVehicle.
        listener.initVehicle(vehicle);
    }

    @Override
    public final void appendTo(StringBuilder b) {
        super.appendTo(b);

        b.append(", initVehicle");
    }

    /**
     * Any earlier init command for the same vehicle object matches; vehicles are compared by
     * reference, so two distinct vehicle objects never match even if they describe the same
     * vehicle.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof InitVehicleCommand<?>) {
            VehicleOp<?> c = (InitVehicleCommand<?>) e;

            return this.vehicle == c.vehicle;
        }

        return false;
    }
}
