/*
 * Pairs one feature id with an integer value; equality and hashing use both, while ordering uses
 * the feature code alone.
 */
package calnevan.protocol;

public final class FeatureValue implements Comparable<FeatureValue> {

    public static FeatureValue of(FeatureId feature, int value) {
        return new FeatureValue(feature, value);
    }

    /**
     * Not final, but assigned only in the constructor and no setter exists, so a value never
     * changes after creation.
     */
    private FeatureId feature;
    private int value;

    private FeatureValue(FeatureId feature, int value) {
        super();
        this.feature = feature;
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FeatureValue other = (FeatureValue) obj;
        if (feature != other.feature)
            return false;
        if (value != other.value)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        return feature.hashCode() ^ value;
    }

    /**
     * Two entries for the same feature compare as 0 even when their values differ. Codes stay
     * within 0 to 255, so the subtraction cannot overflow.
     */
    @Override
    public int compareTo(FeatureValue o) {
        return feature.getValue() - o.feature.getValue();
    }

    @Override
    public String toString() {
        return feature.name() + "(" + feature.getValue() + ")=" + value;
    }

    /**
     * Gets the feature.
     * 
     * @return the feature
     */
    public FeatureId getFeature() {
        return feature;
    }

    /**
     * Gets the value.
     * 
     * @return the value
     */
    public int getValue() {
        return value;
    }
}
