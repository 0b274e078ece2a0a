/*
 * A one-constant enum: INVERTED with code 0, whose label is translated at construction and shown
 * by toString.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;

public enum FeedbackMode3 implements ValueEnum<FeedbackMode3> {
    INVERTED(0x00, "feedback.inverted");

    private final int value;
    private final String label;

    private static final EnumValueMap<FeedbackMode3> lookup = EnumValueMap.of(values());

    FeedbackMode3(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public FeedbackMode3 fromValue(int key) {
        // INVERTED is both the only constant and the fallback, so every code resolves to it.
        return lookup.getOr(key, INVERTED);
    }

    @Override
    public String toString() {
        return label;
    }
}
