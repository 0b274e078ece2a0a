/*
 * Block flags, each with an integer code and a label translated once, when the constant is
 * created. toString shows that label, and fromValue maps a code back through a shared lookup.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum BlockFlag implements ValueEnum<BlockFlag> {
    ELECTRIFIED(0b000, "block.electrified"),
    RACK(0b001, "track.rack"),
    AUTO_SIGNALS(0b010, "block.signals.auto"),
    /**
     * Codes run 0 to 4 as plain numbers, not single bits: NO_DIR_CHANGE's 0b011 equals RACK and
     * AUTO_SIGNALS OR-ed together, so codes must not be combined as masks.
     */
    NO_DIR_CHANGE(0b011, "block.direction.change.forbidden"),
    SHORT(0b100, "block.short");

    private final int value;
    private final String label;

    private static final EnumValueMap<BlockFlag> lookup = EnumValueMap.of(values());

    BlockFlag(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public BlockFlag fromValue(int key) {
        // The receiver serves as the fallback for an unknown code.
        return lookup.getOr(key, this);
    }

    @Override
    public String toString() {
        return label;
    }
}
