/*
 * Immutable record of a train's claim on track: the train, a lock state, a direction, a distance,
 * a feedback signal and route items. Factories build CONTROL, RELEASING, ROUTE and SHUNT
 * assignments, and NaN means no distance. toDistance turns a speed into a distance offset by the
 * lead locomotive's position, and getSpeed and speedFor reverse that offset. The with methods
 * derive new assignments, and several return this when nothing changes.
 */
package app.layout.model2;

import app.collect.immutable.Checks;
import app.collect.immutable.Comparisons;
import app.collect.immutable.LengthUnit;
import app.signal.AbstractDirectedItem;
import app.signal.LocomotiveRef;

public final class TrainAssignment {

    private final RollingStock train;
    private final LockState state;
    private final TrackSide direction;
    /**
     * NaN means no distance. hasDistance tests for it, and equals uses Double.compare, so two NaN
     * distances count as equal.
     */
    private final double distance;
    private final Signal3 feedback;
    private final TrackRoute items;

    private TrainAssignment(RollingStock train, LockState state, TrackSide direction, double distance, Signal3 feedback, TrackRoute items) {
        this.train = train;
        this.state = state;
        this.direction = direction;
        this.distance = distance;
        this.feedback = feedback;
        this.items = items;
    }

    public static TrainAssignment of(RollingStock t, LockState s, TrackSide direct, double dist, Signal3 ms2, TrackRoute b) {
        // Only the train is checked for null; the other arguments are stored as given.
        Checks.requireNonNull(t, "train");
        return new TrainAssignment(t, s, direct, dist, ms2, b);
    }

    public static TrainAssignment ofControl(RollingStock t, TrackSide direct, double dist, Signal3 ms2) {
        Checks.requireNonNull(t, "train");
        // The distance is stored as given, unlike ofControlSpeedItems, which converts a speed.
        return new TrainAssignment(t, LockState.CONTROL, direct, dist, ms2, TrackRoute.EMPTY);
    }

    public static TrainAssignment ofControlSpeed(RollingStock t, TrackSide direct, float speed) {
        Checks.requireNonNull(t, "train");
        return ofControlSpeedItems(t, direct, speed, TrackRoute.EMPTY);
    }

    public static TrainAssignment ofControlSpeedItems(RollingStock t, TrackSide direct, float speed, TrackRoute bl) {
        Checks.requireNonNull(t, "train");
        double dist = toDistance(t, speed);
        // Feedback is always null for speed-built control assignments.
        return new TrainAssignment(t, LockState.CONTROL, direct, dist, null, bl);
    }

    public static TrainAssignment ofReleasing(RollingStock mv, TrackSide direct) {
        Checks.requireNonNull(mv, "train");
        return new TrainAssignment(mv, LockState.RELEASING, direct, Double.NaN, null, TrackRoute.EMPTY);
    }

    public static TrainAssignment ofRoute(RollingStock t, TrackSide direct) {
        Checks.requireNonNull(t, "train");
        return new TrainAssignment(t, LockState.ROUTE, direct, Double.NaN, null, TrackRoute.EMPTY);
    }

    public static TrainAssignment ofRouteItems(RollingStock t, TrackSide direct, TrackRoute bl) {
        Checks.requireNonNull(t, "train");
        return new TrainAssignment(t, LockState.ROUTE, direct, Double.NaN, null, bl);
    }

    public static TrainAssignment ofShunt(RollingStock t, TrackSide direct) {
        Checks.requireNonNull(t, "train");
        return new TrainAssignment(t, LockState.SHUNT, direct, Double.NaN, null, TrackRoute.EMPTY);
    }

    public static TrainAssignment ofShuntItems(RollingStock t, TrackSide direct, TrackRoute bl) {
        Checks.requireNonNull(t, "train");
        return new TrainAssignment(t, LockState.SHUNT, direct, Double.NaN, null, bl);
    }

    public static double toDistance(RollingStock t, float speed) {
        // A NaN speed gives a NaN distance.
        if (Float.isNaN(speed)) {
            return Double.NaN;
        }
        double distance = LengthUnit.DEFAULT.toMetres(speed);
        LocomotiveRef lead = t.getRoute().getLead();
        // Without a lead, the result is simply the speed converted to metres.
        if (lead != null) {
            Train lc = lead.getLocomotive();
            // A lead whose locomotive is not reversed makes the distance NaN.
            if (!lc.isReversed()) {
                return Double.NaN;
            }
            double current = lc.getPosition().getPosition();
            // The distance is offset by the lead's position. With 2 metres at position 10, a
            // moving lead gives 10 - 2 = 8 and a stopped one gives 10 + 2 = 12.
            if (lc.getDirection().isMoving()) {
                distance = current - distance;
            } else {
                distance += current;
            }
        }
        return distance;
    }

    public TrainAssignment withSpeed(float v) {
        // Every result of withSpeed flips the direction and clears the feedback.
        TrackSide opposite = direction.opposite();
        double distance;
        float current;
        // current is assigned inside the condition. The else branch runs only after that last test
        // has run, so current is always set there. The distance is NaN for a NaN or non-positive
        // v, or when no current speed can be derived.
        if (Float.isNaN(v) || v <= 0f || Float.isNaN(current = getSpeed())) {
            distance = Double.NaN;
        } else {
            // For example, v = 5, current speed 3 and train length 2 give toDistance(train, 4).
            float d = v - current + train.getLength();
            distance = toDistance(train, d);
        }
        return new TrainAssignment(train, state, opposite, distance, null, items);
    }

    public TrainAssignment withFeedback(Signal3 ms2) {
        // Feedback is compared by reference.
        if (this.feedback == ms2) {
            return this;
        }
        return new TrainAssignment(train, state, direction, distance, ms2, items);
    }

    public TrainAssignment withDistanceFeedback(double v, Signal3 ms2) {
        // Returns this only for the same feedback object and a distance that
        // Comparisons.equalDoubles accepts as equal.
        if (this.feedback == ms2 && Comparisons.equalDoubles(this.distance, v)) {
            return this;
        }
        return new TrainAssignment(train, state, direction, v, ms2, items);
    }

    public TrainAssignment releasing() {
        if (this.state == LockState.RELEASING) {
            return this;
        }
        // Keeps the direction and items, and clears the distance and feedback.
        return new TrainAssignment(train, LockState.RELEASING, direction, Double.NaN, null, items);
    }

    public TrainAssignment withItems(TrackRoute b) {
        // Returns this whenever the current items already contain all of b, even if they hold
        // more. So a smaller b never replaces the items.
        if (this.items.containsAll(b)) {
            return this;
        }
        return new TrainAssignment(train, state, direction, distance, feedback, b);
    }

    public TrainAssignment withState(LockState s, float rectifySpeed) {
        double dist = this.distance;
        // A NaN distance stays NaN whatever the state change.
        if (!Double.isNaN(dist)) {
            // The distance survives only when both the current and the new state are control; any
            // other change makes it NaN.
            if (isControlled() && s.isControl()) {
                AbstractDirectedItem lead = train.getRoute().getLead();
                // delta is rectifySpeed plus the train length, in metres. With a distance of 10
                // and a delta of 3: a forward-facing lead gives 7, another lead gives 13, and no
                // lead gives 3 - 10 = -7.
                double delta = LengthUnit.DEFAULT.toMetres(rectifySpeed + train.getLength());
                if (lead != null) {
                    if (lead.oriented(train.getDirection()).isForward()) {
                        dist -= delta;
                    } else {
                        dist += delta;
                    }
                } else {
                    dist = delta - dist;
                }
            } else {
                dist = Double.NaN;
            }
        }
        // Always flips the direction and clears the feedback.
        return new TrainAssignment(train, s, direction.opposite(), dist, null, items);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (TrainAssignment.class != obj.getClass()) {
            return false;
        }
        TrainAssignment other = (TrainAssignment) obj;
        // Train and feedback are compared by reference. Items count as equal when each contains
        // all of the other.
        return state == other.state
                && train == other.train
                && direction == other.direction
                && Double.compare(distance, other.distance) == 0
                && feedback == other.feedback
                && this.items.containsAll(other.items)
                && other.items.containsAll(this.items);
    }

    @Override
    public int hashCode() {
        // Uses only the state, which equal assignments always share.
        return state.hashCode();
    }

    public TrackSide getDirection() {
        return direction;
    }

    public Signal3 getFeedback() {
        return this.feedback;
    }

    public double getDistance() {
        return this.distance;
    }

    public float getSpeed() {
        double dist = this.distance;
        // Starts from the stored distance and yields NaN when there is none.
        if (Double.isNaN(dist)) {
            return Float.NaN;
        }
        LocomotiveRef lead = train.getRoute().getLead();
        if (lead != null) {
            Train lc = lead.getLocomotive();
            // Follows the same rules as toDistance, but subtracts the position instead. With
            // position 10: a moving lead and distance 8 give 2, and a stopped lead and distance 12
            // give 2.
            if (!lc.isReversed()) {
                return Float.NaN;
            }
            double current = lc.getPosition().getPosition();
            if (lc.getDirection().isMoving()) {
                dist = current - dist;
            } else {
                dist -= current;
            }
        }
        return LengthUnit.M.transform((float) dist);
    }

    /**
     * Same conversion as getSpeed, but measured against the given reference instead of the train's
     * lead; a null reference skips the offset.
     */
    public float speedFor(LocomotiveRef ls) {
        double dist = this.distance;
        if (Double.isNaN(dist)) {
            return Float.NaN;
        }
        if (ls != null) {
            Train lc = ls.getLocomotive();
            if (!lc.isReversed()) {
                return Float.NaN;
            }
            double current = lc.getPosition().getPosition();
            if (lc.getDirection().isMoving()) {
                dist = current - dist;
            } else {
                dist -= current;
            }
        }
        return LengthUnit.M.transform((float) dist);
    }

    public LockState getState() {
        return state;
    }

    public TrackRoute getItems() {
        return items;
    }

    public RollingStock getTrain() {
        return train;
    }

    public boolean isControlled() {
        return state.isControl();
    }

    public boolean hasDistance() {
        return !Double.isNaN(distance);
    }

    @Override
    public String toString() {
        // Every factory rejects a null train, and copies keep it, so the train and direction part
        // is always appended.
        return state + (train != null ? " by '" + train + "' in direction " + direction : "");
    }

    public boolean isStopped() {
        // True whenever there are any items, whatever the state.
        return !items.isEmpty();
    }

    public boolean isMoving() {
        // True when the state reports control or releasing.
        return state.isControl() || state.isReleasing();
    }

    public boolean isSameDirection(TrainAssignment control) {
        // True when this direction is the opposite of control's direction.
        return direction.isOpposite(control.getDirection());
    }

    public boolean isControlling() {
        return state.isRouteOrShunt();
    }

    public boolean isFacing(TrackSide nextRouteSide) {
        // Requires a route or shunt state and exactly the given side.
        return state.isRouteOrShunt() && direction == nextRouteSide;
    }

    public TrainAssignment withControl(TrackSide s, double d, Signal3 ms) {
        // Returns this only when already in control with the same side, the same feedback object
        // and an equal distance. Otherwise it builds a new CONTROL assignment that keeps the train
        // and items.
        if (this.state.isControl() && this.direction == s && this.feedback == ms && Comparisons.equalDoubles(this.distance, d)) {
            return this;
        }
        return new TrainAssignment(train, LockState.CONTROL, s, d, ms, items);
    }

}
