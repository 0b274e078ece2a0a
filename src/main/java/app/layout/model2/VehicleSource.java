/*
 * A VehicleState that refers to a TrackPiece2 through its holder and records the FeedbackMode
 * used. The factories return VehicleState.getInstance() for a null vehicle unless the mode is
 * manual; in that case they return the shared MANUAL instance, which has an empty holder.
 * `getVehicle` and `getName` read through the holder, so both give null once it is cleared.
 */
package app.layout.model2;

import app.collect.immutable.ClearableHolder;

public final class VehicleSource extends VehicleState {
    
    public static final VehicleSource MANUAL = new VehicleSource(null, FeedbackMode.MANUAL);
    
    private final ClearableHolder<TrackPiece2> vehicle;
    private final FeedbackMode mode;
    
    private VehicleSource(TrackPiece2 vehicle, FeedbackMode mode) {
        // A null vehicle gets an empty holder, so getVehicle can call get without a null check.
        this.vehicle = (vehicle != null) ? vehicle.getElements() : ClearableHolder.emptyOf(TrackPiece2.class);
        this.mode = mode;
    }
    
    public static VehicleState ofVehicle(TrackPiece2 vehicle) {
        // A non-null vehicle is recorded with FeedbackMode.DEFAULT.
        return ((vehicle != null)) ? new VehicleSource(vehicle, FeedbackMode.DEFAULT) : VehicleState.getInstance();
    }
    
    public static VehicleState of(TrackPiece2 vehicle, FeedbackMode mode) {
        if (vehicle != null) {
            return new VehicleSource(vehicle, mode);
        }
        return mode.isManual() ? MANUAL : VehicleState.getInstance();
    }
    
    public static VehicleState ofFeedback(TrackPiece2 vehicle) {
        return VehicleSource.of(vehicle, FeedbackMode.FEEDBACK);
    }
    
    @Override
    public Kind getKind() {
        return Kind.CAR;
    }

    public TrackPiece2 getVehicle() {
        return vehicle.get();
    }
    
    public FeedbackMode getMode() {
        return mode;
    }

    @Override
    public boolean isManual() {
        return mode.isManual();
    }

    public String getName() {
        var rollingStock = getVehicle();
        // Returns null when the holder is empty or has been cleared.
        return (rollingStock != null) ? rollingStock.getName() : null;
    }
}
