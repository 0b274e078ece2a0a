/*
 * Allow/forbid permission, numbered 0 and 1, each with a translated label. Numbers map back to
 * constants through a value map.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum Permission implements ValueLookup<Permission> {
    ALLOW(0),
    FORBID(1);

    private static final EnumValueMap<Permission> VALUES_BY_VALUE = EnumValueMap.of(values());
    private final int value;
    private final String label;

    private Permission(int value) {
        this.value = value;
        // The key is built from the lower-cased name, so FORBID translates "permission.forbid".
        this.label = Messages.translate("permission." + this.name().toLowerCase());
    }

    @Override
    public int getValue() {
        return this.value;
    }

    public boolean isAllowed() {
        return this == ALLOW;
    }

    @Override
    public Permission fromValue(int number) {
        // Unknown numbers fall back to the receiver itself, so ALLOW.fromValue(7) gives ALLOW and
        // FORBID.fromValue(7) gives FORBID.
        return VALUES_BY_VALUE.getOr(number, this);
    }

    @Override
    public String toString() {
        return this.label;
    }
}
