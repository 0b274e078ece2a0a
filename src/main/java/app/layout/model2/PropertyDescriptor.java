package app.layout.model2;

/**
 * An interface for describing layout property value types.
 */
public interface PropertyDescriptor extends PropertyKeyFilter {
    /**
     * Returns whether the property contains interface details.
     *
     * @return <code>true</code> if this is the interface property, <code>false</code>
     * otherwise
     */
    boolean isInterface();
}
