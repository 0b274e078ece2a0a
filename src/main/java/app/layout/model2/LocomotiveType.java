/*
 * Lists the kinds of locomotive, each carrying a translated label that toString returns, and every
 * constant reports through hasLabel that it has one.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum LocomotiveType implements Labeled {

    STEAM    (Messages.translate("locomotive.type.steam")),
    DIESEL   (Messages.translate("locomotive.type.diesel")),
    ELECTRIC (Messages.translate("locomotive.type.electric")),
    MISC     (Messages.translate("locomotive.type.misc"));

    private final String label;

    private LocomotiveType(String label) {
        this.label = label;
    }

    @Override public boolean hasLabel() {
        // Every constant is built with a translated label, so this can be constant.
        return true;
    }

    public boolean isElectric() {
        return (this == ELECTRIC);
    }

    @Override public String toString() {
        return label;
    }

    public boolean isMisc() {
        return (this == MISC);
    }

}
