/*
 * Queued command that passes a vehicle's decoder step and direction to the handler's onSend, with
 * a debug text and a supersedes check built from those two fields.
 */
package app.loco.command;

import app.layout.model2.Direction;
import app.layout.model2.RouteView;
import app.queue2.QueueEntry;
import app.station.AccessoryHandler;

import java.io.IOException;

/**
 * Command message to set the direction of a locomotive and perhaps also the decoder step
 */
public final class StepDirection<V extends RouteView> extends VehicleOp<V> {
    private final int decoderStep;
    private final Direction direction;

    public StepDirection(V v, int decoderStep,
                         Direction direction) {
        super(v);
        this.decoderStep = decoderStep;
        this.direction = direction;
    }

    @Override
    public void onEvent(AccessoryHandler handler) throws IOException {
        handler.onSend(vehicle,decoderStep,direction);
    }

    @Override
    public void appendTo(StringBuilder appendTo) {
        super.appendTo(appendTo);
        // A negative step is left out of the text, while zero and above are printed.
        if (decoderStep>=0) {
            appendTo.append(", decoderStep=").append(decoderStep);
        }
        if (direction.isMoving()) {
            appendTo.append(", direction=").append(direction);
        }
    }

    @Override
    public final boolean supersedes(QueueEntry current) {
        if (current instanceof StepDirection) {
            StepDirection<?> other = (StepDirection<?>) current;
            // Unlike RegisterWrite, every field must match: the same vehicle reference, an equal
            // step and the same direction object. A change in either the step or the direction
            // therefore does not supersede an earlier entry.
            return vehicle==other.vehicle && decoderStep==other.decoderStep
                    && direction==other.direction;
        }
        return false;
    }
}
