/*
 * Feedback modes, each with a numeric value and a label translated from the lowercased constant
 * name.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum FeedbackMode2 implements ValueLookup<FeedbackMode2> {
    OFF(0),
    ON(1),
    EQUAL(2),
    GREATER(3),
    LESS(4),
    NOT(5);

    /**
     * Built once from all constants, so fromValue looks codes up in this table.
     */
    private static final EnumValueMap<FeedbackMode2> LOOKUP = EnumValueMap.of(FeedbackMode2.values());

    private final int value;
    private final String label;

    private FeedbackMode2(int v) {
        this.value = v;
        label = Messages.translate("feedback.value." + name().toLowerCase());
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Values above 1, EQUAL through NOT, are comparison modes; OFF and ON are not.
     */
    public boolean isComparison() {
        return value > 1;
    }

    @Override
    public FeedbackMode2 fromValue(int value) {
        // The receiver is passed as the fallback for a value missing from the table.
        return LOOKUP.getOr(value, this);
    }

    @Override
    public String toString() {
        return label;
    }

}
