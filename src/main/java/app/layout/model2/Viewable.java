package app.layout.model2;

import app.station.Accessory;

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

    /**
     * Sets up the train for the vehicle (SET_TRAIN: a client sends the item, locally the vehicle's
     * train is found or created).
     */
    void handle(V vehicle);

    /**
     * A range of values reported at an address of the interface (the stores' forwarders call it).
     */
    void updateRange(Accessory item, int address, int value, int limit);
}
