/*
 * Base for queued operations on one vehicle. It keeps the vehicle, exposes it through getVehicle,
 * and starts the debug text with the vehicle name, which subclasses extend with their own fields.
 */
package app.loco.command;

import app.layout.model2.Vehicle;
import app.queue2.QueueItem;
import app.station.EventListener;

/**
 * An operation on a vehicle, which can be queued
 */
public abstract class VehicleOp<V extends Vehicle> extends QueueItem
        implements EventListener {

    protected final V vehicle;

    public VehicleOp(V vehicle) {
        this.vehicle = vehicle;
    }

    public final V getVehicle() {
        return vehicle;
    }

    @Override
    public void appendTo(StringBuilder appendTo) {
        appendTo.append("\nVehicle: ").append(vehicle.getName());
    }
}
