package app.loco.command;

import app.layout.model2.Address3;
import app.layout.model2.RouteView;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Release command for a vehicle.
 */
public final class ReleaseCommand<V extends RouteView> extends VehicleOp<V> {

    private final Address3 id;
    private final Object object;

    /**
     * Instantiates a new release command.
     * 
     * @param vehicle
     *            the vehicle
     */
    public ReleaseCommand(V vehicle) {
        // Uses the vehicle's current id. The vehicle must not be null, because getId() runs before
        // the superclass constructor.
        this(vehicle, vehicle.getId());
    }

    /**
     * Instantiates a new release command.
     * 
     * @param vehicle
     *            the vehicle
     * @param id
     *            the id that may have been changed during operation
     */
    public ReleaseCommand(V vehicle, Address3 id) {
        // Leaves the address object null, so it is not shown in appendTo.
        this(vehicle, id, null);
    }

    /**
     * Instantiates a new release command.
     * 
     * @param vehicle
     *            the vehicle
     * @param id
     *            the id that may have been changed during operation
     * @param object
     *            the address object that may have been changed during operation
     */
    public ReleaseCommand(V vehicle, Address3 id, Object object) {
        super(vehicle);

        this.id = id;
        this.object = object;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Hands the vehicle, id and object to releaseVehicle.
        listener.releaseVehicle(vehicle, this.id, this.object);
    }

    @Override
    public void appendTo(StringBuilder b) {
        super.appendTo(b);

        b.append(", release");

        // The id must not be null, since isValid() is called. An invalid id is left out of the
        // text.
        if (this.id.isValid()) {
            b.append(" id=");
            this.id.appendTo(b);
        }

        if (this.object != null) {
            b.append(", object=");
            b.append(this.object);
        }
    }

    /**
     * Supersedes any earlier release of the same vehicle, by identity. Id and object are not
     * compared.
     */
    @Override
    public boolean supersedes(QueueEntry e) {
        if (e instanceof ReleaseCommand<?>) {
            VehicleOp<?> c = (ReleaseCommand<?>) e;

            return this.vehicle == c.vehicle;
        }

        return false;
    }
}
