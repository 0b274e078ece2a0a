/*
 * Ranked route preferences with codes 1 to 4 and translated labels; PREFERRED is the default
 * choice and EXCEPTION is the fallback.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum RouteChoice implements ValueLookup<RouteChoice> {
    PREFERRED(1),

    ALTERNATIVE(2),

    EXCEPTION(3),

    FORBIDDEN(4);

    public static final RouteChoice DEFAULT_CHOICE = PREFERRED;
    
    public static final RouteChoice FALLBACK_CHOICE = EXCEPTION;

    /**
     * Built once from all the constants so that fromValue can look up codes.
     */
    private static final EnumValueMap<RouteChoice> LOOKUP = EnumValueMap.of(values());

    private final int value;

    private final String label;

    private RouteChoice(int value) {
        this.value = value;
        this.label = Messages.translate("route.choice." + name().toLowerCase());
    }

    @Override
    public int getValue() {
        return value;
    }

    public boolean isException() {
        return this == EXCEPTION;
    }

    public boolean isForbidden() {
        return this == FORBIDDEN;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public RouteChoice fromValue(int v) {
        // An unmatched code, e.g. 0 or 5, yields the receiver, so PREFERRED.fromValue(9) is
        // PREFERRED.
        return LOOKUP.getOr(v, this);
    }

}
