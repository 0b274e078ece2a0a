package app.layout.model2;

/**
 * An interface for controlling an accessory object.
 */
public interface ControllerAccessory {
    /**
     * Returns the unique identifier for this accessory.
     *
     * @return The unique identifier
     */
    Address3 getId();

    /**
     * Update the name of this accessory.
     *
     * @param name The accessory name to set
     */
    void setName(String name);

    /**
     * Update the description of this accessory.
     *
     * @param description The new accessory description
     */
    void setDescription(String description);

    /**
     * Returns the name of this accessory.
     *
     * @return The accessory name
     */
    String getName();

    /**
     * Returns the description of this accessory.
     *
     * @return The accessory description
     */
    String getDescription();

    /**
     * Updates the unique identifier of this accessory.
     *
     * @param id The unique identifier
     */
    void setId(Address3 id);

    /**
     * Returns the user-defined comment for this instance.
     *
     * @return The comment string, which may be empty
     */
    String getComment();

    /**
     * The Address3 identifier used by getId and setId is the same type that the ID property
     * declares in PropertyKind and FeedbackProperty.
     */
    VehicleKind getKind();
}
