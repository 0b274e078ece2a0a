package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

/**
 * Action constants
 */
public enum ActionType2 implements ValueEnum<ActionType2> {
    /**
     * No action constant
     */
    NONE(0, "action.none");

    private static final EnumValueMap<ActionType2> lookup = EnumValueMap.of(values());

    private final int code;
    private final String label;

    /**
     * Create constant
     *
     * @param code    code
     * @param display display key
     */
    ActionType2(int code, String display) {
        this.code = code;
        // The label is translated once at class load.
        this.label = Messages.translate(display);
    }

    /**
     * Obtain code
     *
     * @return code
     */
    public final int getValue() {
        return code;
    }

    /**
     * Lookup code
     *
     * @param code code
     * @return enum or {@code NONE} when not found
     */
    @Override
    public final ActionType2 fromValue(int code) {
        // Falls back to NONE, not the receiver; since NONE is the only constant, every code yields
        // NONE.
        return lookup.getOr(code, NONE);
    }

    @Override
    public final String toString() {
        return label;
    }
}
