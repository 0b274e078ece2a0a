package app.layout.model2;

/**
 * A fixed number of slots holding feedbacks.
 */
public interface SlotContainer extends PositionList {

    /**
     * The number of slots.
     */
    int capacity();
}
