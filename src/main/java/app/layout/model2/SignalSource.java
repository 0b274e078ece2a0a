package app.layout.model2;

/**
 * Signal accessory
 */
public interface SignalSource extends ControlElement {
    /**
     * Set signal state
     *
     * @param aspect signal state
     */
    void setAspect(RelayType aspect);

    /**
     * Retrieve the head accessory state
     *
     * @return head state
     */
    AccessoryState getHead();

    /**
     * Retrieve the tail accessory state
     *
     * @return tail state
     */
    AccessoryState getTail();

    /**
     * Obtain signal aspect.
     *
     * @return aspect
     */
    RelayType getAspect();
}
