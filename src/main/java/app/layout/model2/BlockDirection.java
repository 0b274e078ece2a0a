/*
 * Enum of three translated block directions: through Toggleable, SINGLE reports on, BOTH reports
 * off and PREFERRED reports neither.
 */
package app.layout.model2;

import app.collect.immutable.Messages;

public enum BlockDirection implements Toggleable {

    SINGLE(Messages.translate("block.direction.single")),
    PREFERRED(Messages.translate("block.direction.preferred")),
    BOTH(Messages.translate("block.direction.both"));

    /**
     * Translated once, when the enum class initialises; toString returns it.
     */
    final String label;

    private BlockDirection(String label) {
        this.label = label;
    }

    @Override
    public boolean isOn() {
        return this == SINGLE;
    }

    @Override
    public boolean isOff() {
        return this == BOTH;
    }

    @Override
    public String toString() {
        return label;
    }

}
