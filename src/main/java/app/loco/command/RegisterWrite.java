/*
 * Queued command that carries a register write for one vehicle. onEvent hands the vehicle,
 * address, register and value to the handler's onCommand. appendTo extends the inherited debug
 * text, and supersedes lets the queue treat a later write as replacing an earlier one.
 */
package app.loco.command;

import app.layout.model2.Address3;
import app.layout.model2.CvValue;
import app.layout.model2.Register;
import app.layout.model2.RouteView;
import app.queue2.QueueEntry;
import app.station.AccessoryHandler;

import java.io.IOException;

public final class RegisterWrite<V extends RouteView> extends VehicleOp<V> {

    private final Address3 address;
    private final Register register;
    private final CvValue value;

    public RegisterWrite(V v, Address3 address, Register register,
                         CvValue value) {
        super(v);
        this.address = address;
        this.register = register;
        this.value = value;
    }

    @Override
    public void onEvent(AccessoryHandler handler) throws IOException {
        handler.onCommand(vehicle, address, register,value);
    }

    @Override
    public void appendTo(StringBuilder appendTo) {
        super.appendTo(appendTo);
        appendTo.append(", id=");
        address.appendTo(appendTo);
        appendTo.append(", register=").append(register).append(", value=").append(value);
    }

    @Override
    public final boolean supersedes(QueueEntry current) {
        if (current instanceof RegisterWrite) {
            RegisterWrite<?> other = (RegisterWrite<?>) current;
            // Vehicles are compared by reference and the value is ignored, so two writes to the
            // same register index at the same address count as the same entry.
            return vehicle==other.vehicle && address.sameAs(other.address) &&
                    register.hasSameIndex(other.register);
        }
        return false;
    }
}
