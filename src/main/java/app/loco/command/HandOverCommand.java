package app.loco.command;

import app.layout.model2.Address3;
import app.layout.model2.RouteView;
import app.station.Accessory;
import app.station.AccessoryHandler;
import app.queue2.QueueEntry;

import java.io.IOException;

/**
 * Hand over command with release of the old interface.
 */
public final class HandOverCommand<V extends RouteView> extends VehicleOp<V> {

    private final Accessory oldInterface;
    private final Address3 oldId;

    /**
     * Instantiates new hand over and reset command.
     * 
     * @param vehicle
     *            the vehicle
     * @param oldInterface
     *            the old interface object
     * @param oldId
     *            the old address
     */
    public HandOverCommand(V vehicle, Accessory oldInterface, Address3 oldId) {
        super(vehicle);

        this.oldInterface = oldInterface;
        this.oldId = oldId;
    }

    @Override
    public void onEvent(AccessoryHandler listener) throws IOException {
        // Hands the vehicle, old interface and old id to onAccessory.
        listener.onAccessory(vehicle, this.oldInterface, this.oldId);
    }

    @Override
    public final void appendTo(StringBuilder b) {
        super.appendTo(b);

        b.append(", handOverVehicle");

        // The old interface may be null and is named only when set. The old id must not be null,
        // since isValid() is called on it.
        if (this.oldInterface != null) {
            b.append(" oldIntf=").append(this.oldInterface.getName());
        }

        if (this.oldId.isValid()) {
            b.append(", oldId=");
            this.oldId.appendTo(b);
        }
    }

    /**
     * Supersedes any earlier hand over for the same vehicle. The old interface and old id are not
     * compared.
     */
    @Override
    public final boolean supersedes(QueueEntry e) {
        if (e instanceof HandOverCommand<?>) {
            VehicleOp<?> c = (HandOverCommand<?>) e;
            return this.vehicle == c.vehicle;
        }

        return false;
    }
}
