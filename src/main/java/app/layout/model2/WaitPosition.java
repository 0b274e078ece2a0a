package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * Lists three wait positions with stored values 0, 1 and 2 and a label translated when each
 * constant is created. fromValue maps an integer back to a constant through LOOKUP.
 */
public enum WaitPosition implements ValueLookup<WaitPosition> {

    DEFAULT(0),
    START(1),
    END(2);

    private static final EnumValueMap<WaitPosition> LOOKUP = EnumValueMap.of(values());

    private final int value;

    private final String label;

    private WaitPosition(int value) {
        this.value = value;
        // The message key is built from the lowercase name, e.g. START reads
        // station.wait.position.start.
        this.label = Messages.translate("station.wait.position." + name().toLowerCase());
    }

    @Override public final int getValue() {
        return value;
    }

    public final boolean isDefault() {
        return this == DEFAULT;
    }

    public final boolean isStart() {
        return this == START;
    }

    @Override public String toString() {
        return label;
    }
    @Override public WaitPosition fromValue(int value) {
        // A value with no constant returns the receiver, so END.fromValue(7) gives END.
        return LOOKUP.getOr(value, this);
    }
}
