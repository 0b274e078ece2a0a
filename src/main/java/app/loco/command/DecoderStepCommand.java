package app.loco.command;

import app.layout.model2.RouteView;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Selection of a step of a multi-section decoder.
 */
public final class DecoderStepCommand<V extends RouteView> extends VehicleOp<V> {

    private final int decoderStep;

    /**
     * Creates a new instance of DecoderStepCommand
     * 
     * @param vehicle
     *            the locomotive or MU
     * @param step
     *            the step to activate
     */
    public DecoderStepCommand(V vehicle, int step) {
        super(vehicle);

        this.decoderStep = step;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Hands the vehicle and step to onSelect.
        listener.onSelect(vehicle, this.decoderStep);
    }

    @Override
    public void appendTo(StringBuilder b) {
        super.appendTo(b);

        // A negative step is left out of the text.
        if (this.decoderStep >= 0) {
            b.append(", decoderStep=");
            b.append(this.decoderStep);
        }
    }

    /**
     * Supersedes only an entry for the same vehicle, by identity, and the same step.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof DecoderStepCommand<?>) {
            DecoderStepCommand<?> c = (DecoderStepCommand<?>) e;

            if (this.vehicle == c.vehicle && this.decoderStep == c.decoderStep) {
                return true;
            }
        }

        return false;
    }
}
