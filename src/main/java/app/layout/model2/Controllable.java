package app.layout.model2;

/**
 * Selectable device interface
 */
public interface Controllable extends ItemSetHolder,ControlElementRoute {
    /**
     * Set feedback output
     *
     * @param feedback feedback set
     */
    void setOutput(FeedbackSet feedback);

    /**
     * Modify route
     *
     * @param r value
     */
    void setRoute(LengthModel r);

    /**
     * Get feedback output
     *
     * @return feedback set
     */
    FeedbackSet getOutput();

    /**
     * Modify switch setting
     *
     * @param k switch place
     */
    void setSwitchState(SpeedLimits k);

    /**
     * Get switch setting
     *
     * @return switch setting
     */
    SpeedLimits getSwitchState2();

    /**
     * Obtain signal aspect
     *
     * @return signal aspect
     */
    SectionOptions getSignalAspect();

    /**
     * Modify signal aspect
     *
     * @param aspect signal aspect
     */
    void setSignalAspect(SectionOptions aspect);

    /**
     * Get location route
     *
     * @return route setting
     */
    LengthModel getRoute();

    /**
     * Activates the device in its present position: the current target state is requested again,
     * so the interface sends it once more, and no new position is chosen.
     */
    default void activate() {
        switchToState(getTail());
    }
}
