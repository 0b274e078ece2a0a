/*
 * Immutable description of one property, built from six keys of the same PropertyKeyFilter type.
 * The constructor checks the keys before it stores anything. The name must be a name key typed
 * String. The description and comment must be the keys named DESCRIPTION and COMMENT, both typed
 * String. An interface key, if one is given, must be typed Accessory, and a maximum is required.
 * The default value is stored without a check and may be null.
 */
package app.layout.model2;

import app.station.Accessory;

public final class PropertyDefinition<C extends PropertyKeyFilter> {
    private final int index;

    private final C   name;
    private final C   description;
    private final C   comment;
    private final C   defaultValue;
    private final C   requiredInterface;
    private final C   maximum;

    public PropertyDefinition(C pName, C pDescription, C pComment, C pDefaultValue, C pRequiredInterface,
            C pMaximum) {
        // Each failed check throws IllegalArgumentException, so a definition with an invalid key
        // is never created.
        if (pName == null || !pName.isName() || pName.getValueClass() != String.class) {
            throw new IllegalArgumentException("Name not correctly specified");
        }

        if (pDescription == null || !pDescription.name().equals("DESCRIPTION")
                || pDescription.getValueClass() != String.class) {
            throw new IllegalArgumentException("Description not correctly specified");
        }

        if (pComment == null || !pComment.name().equals("COMMENT") || pComment.getValueClass() != String.class) {
            throw new IllegalArgumentException("Comment not correctly specified");
        }

        if (pRequiredInterface != null && pRequiredInterface.getValueClass() != Accessory.class) {
            throw new IllegalArgumentException("Interface not correctly specified");
        }

        if (pMaximum == null) {
            throw new IllegalArgumentException("Maximum not specified");
        }

        // The index is the ordinal of the name key; for example, the fourth declared key gives 3.
        this.index = pName.ordinal();
        this.name = pName;
        this.description = pDescription;
        this.comment = pComment;
        this.defaultValue = pDefaultValue;
        this.requiredInterface = pRequiredInterface;
        this.maximum = pMaximum;
    }

    public int getIndex() {
        return index;
    }

    public C getName() {
        return name;
    }

    public C getDescription() {
        return description;
    }

    public C getComment() {
        return comment;
    }

    public C getDefaultValue() {
        return defaultValue;
    }

    public C getRequiredInterface() {
        return requiredInterface;
    }

    public C getMaximum() {
        return maximum;
    }

}
