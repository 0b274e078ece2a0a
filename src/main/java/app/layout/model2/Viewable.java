package app.layout.model2;

/**
 * Applies the controls of vehicles of type V (direction, speed step, functions) and broadcasts
 * the change.
 *
 * @param <V> the vehicle type
 */
public interface Viewable<V> {

    void applyDirection(V vehicle, Direction direction);

    void applyStepDirection(V vehicle, int step, Direction direction);

    void applyFunction(V vehicle, int function, boolean on);

    void applyFunctions(V vehicle, FunctionSet functions);

    void applyDecoderStep(V vehicle, int step);
}
