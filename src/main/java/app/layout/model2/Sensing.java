package app.layout.model2;

/**
 * Feedback sensor interface
 */
public interface Sensing {
    /**
     * Getting the current sensor status
     *
     * @return sensor status
     */
    Locomotive4 getSensorState();

    /**
     * Get the sensor
     *
     * @return sensor
     */
    TrackSide getSensor();
}
