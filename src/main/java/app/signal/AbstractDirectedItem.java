/*
 * Pairs a TrainBlockContext target with a fixed Direction and implements Vehicle mostly by
 * forwarding each getter to the target. The stored direction is the item's orientation relative to
 * its target: oriented flips any direction for a backward item, and getEffectiveDirection applies
 * that to the target's own direction. Subclasses supply getStatus and reversed, and reversing
 * means building a new item because both fields are final.
 */
package app.signal;

import app.layout.model2.ActionSet;
import app.layout.model2.Direction;
import app.layout.model2.FeedbackOffsets;
import app.layout.model2.SpeedLimit;
import app.layout.model2.TrainBlockContext;
import app.layout.model2.VehicleSide;
import app.model.Category;
import loco.protocol.AddressInfo;

public abstract class AbstractDirectedItem<V extends TrainBlockContext> implements Vehicle {
    protected final V target;
    protected final Direction direction;

    protected AbstractDirectedItem(V target, Direction direction) {
        this.target = target;
        this.direction = direction;
    }

    @Override
    public final FeedbackOffsets getSettings() {
        return target.getFeedbackOffsets();
    }

    @Override
    public final VehicleSide getRoute() {
        return target.getReservation();
    }

    /**
     * Backward items return dir.reverse() for every input, so a target direction is reported
     * flipped; any other orientation returns dir unchanged.
     */
    public final Direction oriented(Direction dir) {
        return direction.isBackward() ? dir.reverse() : dir;
    }

    public final Category getSpatial() {
        return target.getGraph();
    }

    @Override
    public final Direction getLocation() {
        return direction;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Equality needs the exact same runtime class, the identical target object (reference
        // comparison, not equals) and the same direction, so two subclasses wrapping one target
        // are never equal.
        AbstractDirectedItem other = (AbstractDirectedItem) obj;
        if (target != other.target)
            return false;
        if (direction != other.direction)
            return false;
        return true;
    }

    public final String getName() {
        return target.getName();
    }

    @Override
    public final AddressInfo getDirection() {
        return target.getAddressInfo();
    }

    /**
     * Combines the target's current direction with this item's orientation through oriented.
     */
    public final Direction getEffectiveDirection() {
        return oriented(target.getDirection());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Matches equals, since an identical target always yields the same hashCode.
        result = prime * result + target.hashCode();
        result = prime * result + direction.hashCode();
        return result;
    }

    public final V getTarget() {
        return target;
    }

    @Override
    public final float getSpeed() {
        return target.getSpeed();
    }

    @Override
    public final ActionSet getDetails() {
        return target.getLayout();
    }

    @Override
    public final SpeedLimit getLimits() {
        return target.getSpeedLimit();
    }

    @Override
    public String toString() {
        // getStatus comes from the subclass, so the prefix depends on the concrete type.
        return getStatus() + ": " + target.getName() + ", dir=" + direction;
    }

    @Override
    public final boolean isMoving() {
        return target.isActive();
    }
}
