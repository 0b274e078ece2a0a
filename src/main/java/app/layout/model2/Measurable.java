package app.layout.model2;

/**
 * Value that can be reported by some component
 */
public interface Measurable {
    /**
     * Obtain value for the component
     *
     * @return value
     */
    float getValue();
}
