/*
 * Queues switching one numbered function on or off for a vehicle, forwarding vehicle, number and
 * state to the handler's enable callback.
 */
package app.loco.command;

import app.layout.model2.RouteView;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Function key command.
 */
public final class FunctionCommand<V extends RouteView> extends VehicleOp<V> {

    private final int functionNumber;
    private final boolean functionOn;

    /**
     * Instantiates set func.
     * 
     * @param vehicle
     *            the loco or MU
     * @param functionNumber
     *            the function to be set
     * @param functionOn
     *            the function state
     */
    public FunctionCommand(V vehicle, int functionNumber, boolean functionOn) {
        super(vehicle);

        this.functionNumber = functionNumber;
        this.functionOn = functionOn;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        listener.onEnable(vehicle, this.functionNumber, this.functionOn);
    }

    @Override
    public final void appendTo(StringBuilder b) {
        super.appendTo(b);

        // For function 3 switched on this adds ", newFunction(3)=true" after the base vehicle
        // text.
        b.append(", newFunction(").append(this.functionNumber).append(")=");
        b.append(this.functionOn);
    }

    /**
     * Matches on vehicle identity and function number only; the on/off state is ignored, so
     * switching function 3 off matches an earlier request to switch it on.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof FunctionCommand<?>) {
            FunctionCommand<?> c = (FunctionCommand<?>) e;
            if (this.vehicle == c.vehicle && this.functionNumber == c.functionNumber) {
                return true;
            }
        }

        return false;
    }
}
