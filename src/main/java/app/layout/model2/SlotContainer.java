package app.layout.model2;

/**
 * A fixed number of slots holding feedbacks.
 */
public interface SlotContainer extends Collectable<Signal3> {

    /**
     * The number of slots.
     */
    int capacity();
}
