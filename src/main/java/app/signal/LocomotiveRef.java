package app.signal;

import app.layout.model2.Direction;
import app.layout.model2.SpeedLimit;
import app.layout.model2.SpeedProfile;
import app.layout.model2.Train;

/**
 * A locomotive together with its driving direction.
 */
public final class LocomotiveRef extends AbstractDirectedItem<Train> {

    /**
     * Constructs an instance from a given train.
     *
     * @param loco The associated locomotive.
     * @param direction The driving direction.
     */
    private LocomotiveRef(final Train loco, final Direction direction) {
        super(loco, direction);
    }

    /**
     * Constructs a forward train entity.
     *
     * @param train: The train to be configured with forward orientation.
     *
     * @return A train in forward orientation.
     */
    public static LocomotiveRef ofForward(final Train train) {
        return of(train, Direction.FORWARD);
    }

    /**
     * Constructs a train entity with the given direction.
     *
     * @param train The train to be configured.
     * @param direction The driving direction.
     *
     * @return The directional train entity.
     */
    public static LocomotiveRef of(final Train train, final Direction direction) {
        return new LocomotiveRef(train, direction);
    }

    @Override
    public VehicleType getStatus() {
        return VehicleType.LOCOMOTIVE;
    }

    public Train getLocomotive() {
        return target;
    }

    public SpeedLimit adjustSpeed(final SpeedLimit track) {
        final SpeedProfile forward = target.findLink(Direction.FORWARD);
        // Without a forward speed profile the track limit is returned unchanged. With no backward
        // profile only the forward maximum is applied.
        if (forward == null) {
            return track;
        }

        final float maxFrwd = forward.getMaxSpeed();
        final SpeedProfile backward = target.findLink(Direction.BACKWARD);
        if (backward == null) {
            return track.limitForward(maxFrwd);
        }

        final float maxBack = backward.getMaxSpeed();
        // Same maximum speed in both directions.
        if (maxBack == maxFrwd) {
            return track.limitForward(maxFrwd);
        }

        // Constrain Train by track speed limits.
        return direction.isForward() ? track.limit(maxFrwd, maxBack) : track.limit(maxBack, maxFrwd);
    }

    @Override
    public Vehicle reversed() {
        // The same train with the direction reversed. This instance stays unchanged.
        return new LocomotiveRef(target, direction.reverse());
    }
}
