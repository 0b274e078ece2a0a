package app.layout.model2;

import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * Four logical operators with codes 0 to 3. Each label is translated from a key built from the
 * lower-case constant name; XOR, for example, uses logical.operator.xor.
 */
public enum LogicalOperator implements ValueLookup<LogicalOperator> {
    OR(0), AND(1), XOR(2), NAND(3);

    private final int value;
    private final String label;

    LogicalOperator(int loc) {
        this.value = loc;
        this.label = Messages.translate("logical.operator." + name().toLowerCase());
    }

    @Override
    public int getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public boolean isAnd() {
        return this == AND;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isOr() {
        return this == OR;
    }

    @Override
    public LogicalOperator fromValue(int loc) {
        // Checks the receiver first, then OR, XOR and NAND. Every other code, including an unknown
        // one such as 7, resolves to AND rather than to the receiver.
        if (value == loc) {
            return this;
        }
        else if (OR.value == loc) {
            return OR;
        }
        else if (XOR.value == loc) {
            return XOR;
        }
        else if (NAND.value == loc) {
            return NAND;
        }
        else {
            return AND;
        }
    }
}
