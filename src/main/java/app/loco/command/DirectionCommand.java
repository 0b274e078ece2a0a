/*
 * Queues a direction change for one vehicle and passes vehicle and direction to the handler's
 * state-change callback. The log text and the supersedes check both depend on the direction value.
 */
package app.loco.command;

import app.layout.model2.Direction;
import app.layout.model2.RouteView;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Direction command.
 */
public final class DirectionCommand<V extends RouteView> extends VehicleOp<V> {

    private final Direction direction;

    /**
     * Creates a new instance of DirectionCommand
     * 
     * @param vehicle
     *            the locomotive or multiple unit
     * @param direction
     *            the desired direction
     */
    public DirectionCommand(V vehicle, Direction direction) {
        super(vehicle);

        this.direction = direction;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        listener.onStateChange(vehicle, direction);
    }

    @Override
    public void appendTo(StringBuilder b) {
        super.appendTo(b);

        // Direction is written only when isMoving reports true; otherwise only the vehicle part
        // from the base class appears.
        if (this.direction.isMoving()) {
            b.append(", direction=");
            b.append(this.direction);
        }
    }

    /**
     * Matches only an earlier command for the same vehicle object with the identical direction, so
     * a command with another direction does not match.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof DirectionCommand<?>) {
            DirectionCommand<?> c = (DirectionCommand<?>) e;

            if (this.vehicle == c.vehicle && this.direction == c.direction) {
                return true;
            }
        }

        return false;
    }
}
