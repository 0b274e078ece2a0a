/*
 * Defines five alignment values, each holding a label that is looked up through Messages.translate
 * when the enum is first initialised and is returned by toString.
 */
package app.text;

import app.collect.immutable.Messages;

public enum TextAlignment {

    CENTER(Messages.translate("text.align.center")),
    LEFT(Messages.translate("text.align.left")),
    RIGHT(Messages.translate("text.align.right")),
    TOP(Messages.translate("text.align.top")),
    BOTTOM(Messages.translate("text.align.bottom"));

    private final String label;

    TextAlignment(final String label) { this.label = label; }

    /**
     * Only CENTER answers true.
     */
    public boolean isCenter() { return (this == CENTER); }

    public String toString() { return label; }
}
