package app.loco.command;

import app.layout.model2.FunctionSet;
import app.layout.model2.RouteView;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Function properties command.
 */
public final class FunctionPropertyCommand<V extends RouteView> extends VehicleOp<V> {

    private final FunctionSet function;

    /**
     * Creates a new instance of FunctionPropertyCommand
     * 
     * @param vehicle
     *            the locomotive or multiple unit
     * @param function
     *            the desired function state
     */
    public FunctionPropertyCommand(V vehicle, FunctionSet function) {
        super(vehicle);

        this.function = function;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Hands the vehicle and function set to setVehicleFunctions.
        listener.setVehicleFunctions(vehicle, this.function);
    }

    @Override
    public final void appendTo(StringBuilder b) {
        super.appendTo(b);

        b.append(", newFunction=");
        b.append(this.function);
    }

    /**
     * Supersedes any earlier function property command for the same vehicle, by identity, whatever
     * its function set.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof FunctionPropertyCommand<?>) {
            FunctionPropertyCommand<?> c = (FunctionPropertyCommand<?>) e;
            return this.vehicle == c.vehicle;
        }

        return false;
    }
}
