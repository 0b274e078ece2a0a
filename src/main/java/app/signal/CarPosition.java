package app.signal;

import app.collect.immutable.LengthUnit;
import app.layout.model2.Signal3;
import app.layout.model2.TrackPiece2;
import app.layout.model2.TrackRoute;

/**
 * Holds a {@link TrackPiece2} (car), the {@link Signal3} feedback it last passed, its raw position and its
 * functions.
 */
public final class CarPosition implements Marker {
    /**
     * Creates a position with feedback and a raw position but no functions.
     */
    public static CarPosition of(TrackPiece2 car, Signal3 feedback, double position) {
        return new CarPosition(car, feedback, position, TrackRoute.EMPTY);
    }
    /**
     * The result has no feedback and a NaN position, so isReserved() is true for it.
     */
    public static CarPosition withFunctions(TrackPiece2 car, TrackRoute functions) {
        return new CarPosition(car, null, Double.NaN, functions);
    }
    /**
     * Converts the given position to metres and returns it relative to the car's reference offset (the
     * position of its odometer, which motion integration moves), taking the car's direction into account.
     * Like TrainAssignment.toDistance for a train's lead locomotive.
     *
     * @param car the car
     * @param position the position to convert
     * @return the relative position, or NaN if the position is NaN or the car is not positioned (it has
     *         no speed profile, so its odometer does not follow its motion)
     */
    public static double distanceOf(TrackPiece2 car, float position) {
        // A NaN input or an unpositioned car gives NaN, because there is no reference offset to
        // measure from.
        if (Float.isNaN(position) || !car.isReversed()) {
            return Double.NaN;
        }
        double current = LengthUnit.DEFAULT.toMetres(position);
        double pos = car.getPosition().getPosition();
        // Example: reference offset 2.0 m and a position of 5.0 m give -3.0 with a direction set
        // and 3.0 without one.
        return car.getDirection().isMoving() ? pos - current : current - pos;
    }
    /**
     * All fields are final; the with* methods return a new instance, or this one when nothing
     * would change.
     */
    private final TrackPiece2 car;
    private final Signal3 feedback;
    /** Raw position of the car; NaN if unset. */
    private final double position;
    private final TrackRoute functions;
    private CarPosition(TrackPiece2 car, Signal3 feedback, double position, TrackRoute functions) {
        this.car = car;
        this.feedback = feedback;
        this.position = position;
        this.functions = functions;
    }
    public TrackPiece2 getCar() {
        return car;
    }
    /**
     * Returns the car's position relative to its reference offset, converted from metres to the default
     * unit (centimetres, the unit of lane lengths).
     *
     * @return the converted position, or NaN if no position is set or the car is not positioned
     */
    public float getPosition() {
        // The raw position is taken as metres here: it is not converted with LengthUnit.DEFAULT as
        // distanceOf does. Example: raw 5.0, offset 2.0, direction set gives -3.0 m before the
        // conversion to centimetres.
        double position = this.position;
        if (!Double.isNaN(position) && car.isReversed()) {
            double pos = car.getPosition().getPosition();
            position = car.getDirection().isMoving() ? pos - position : position - pos;
            return LengthUnit.M.transform((float) position);
        }
        return Float.NaN;
    }
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (this.getClass() != obj.getClass()) return false;
        CarPosition other = (CarPosition) obj;
        // Positions are compared with ==, so an instance with a NaN position equals only itself.
        // Functions match when this instance contains all of the other's.
        return car == other.car && 
                feedback == other.feedback &&
                position == other.position &&
                functions.containsAll(other.functions);
    }
    public Signal3 getFeedback() {
        return feedback;
    }
    public double getRawPosition() {
        return position;
    }
    @Override
    public int hashCode() {
        // Only the car is hashed, which agrees with equals because equal instances share the same
        // car.
        return car.hashCode();
    }
    public TrackRoute getFunctions() {
        return functions;
    }
    /**
     * Returns {@code true} if a position is set.
     *
     * @return {@code true} if position is defined
     */
    public boolean hasPosition() {
        return !Double.isNaN(position);
    }
    public boolean hasFunctions() {
        return !functions.isEmpty();
    }
    public boolean isReserved() {
        // Reserved means neither feedback nor a position is set, which is the state withFunctions
        // creates.
        return feedback == null && Double.isNaN(position);
    }
    public CarPosition atSignal(Signal3 feedback, double position) {
        // A NaN position never compares equal, so a NaN argument always yields a new instance.
        if (this.feedback == feedback && this.position == position) return this;
        return new CarPosition(car, feedback, position, functions);
    }
    public CarPosition withHeadPosition(double position) {
        // Setting a position alone drops any feedback. The same instance is kept only when
        // feedback is already null and the position is unchanged.
        if (feedback == null && this.position == position) return this;
        return new CarPosition(car, null, position, functions);
    }
    public CarPosition withRoute(TrackRoute functions) {
        // This instance is kept when its functions already contain every given function.
        if (this.functions.containsAll(functions)) return this;
        return new CarPosition(car, feedback, position, functions);
    }
    public CarPosition withoutRoute() {
        if (functions.isEmpty()) return this;
        return new CarPosition(car, feedback, position, TrackRoute.EMPTY);
    }
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("Car=").append(car.getName());
        // A reserved entry prints no position, because its position is NaN.
        if (isReserved()) {
            text.append(", Reserved");
        } else {
            if (feedback != null) {
                text.append(", feedback=").append(feedback.getName());
            }
            text.append(", position=").append((float) position);
        }
        return text.toString();
    }
}
