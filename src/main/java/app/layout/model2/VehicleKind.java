/*
 * Kinds of layout objects, each with a fixed integer code and a localized label, plus a lookup
 * that maps a code back to its kind.
 */
package app.layout.model2;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

public enum VehicleKind implements ValueLookup<VehicleKind> {
    /**
     * UNKNOWN is the fallback of fromValue and the only kind for which isKnown is false.
     */
    UNKNOWN(0, ""),
    INTERFACE(1, "interface"),
    FEEDBACK(2, "feedback"),
    ACCESSORY(3, "accessory"),
    TRACK_ROUTE(4, "track.route"),
    BOOSTER(6, "booster"),
    ACTION(8, "action"),
    TRAIN(10, "train"),
    LOCOMOTIVE(11, "locomotive"),
    WAGON(12, "wagon"),
    TRAIN_TYPE(13, "train.type"),
    TRAIN_ROUTE(14, "train.route"),
    BLOCK(16, "block"),
    STATION(17, "station"),
    CAR(20, "car"),
    CAR_ROUTE(24, "car.route"),
    LANE(25, "lane"),
    INTERSECTION(26, "intersection"),;
    /**
     * The codes are sparse, so values such as 5, 7 or 9 match no constant and fromValue returns
     * UNKNOWN for them.
     */
    private static final EnumValueMap<VehicleKind> lookup = EnumValueMap.of(values());
    private final int value;
    private final String label;

    VehicleKind(int value, String key) {
        this.value = value;
        this.label = Messages.translate(key);
    }

    /**
     * Returns the encoded value for this item type.
     *
     * @return The encoded value
     */
    @Override
    public int getValue() {
        return this.value;
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    @Override
    public VehicleKind fromValue(int i) {
        // The receiver plays no part, so any constant can decode any code.
        return lookup.getOr(i, UNKNOWN);
    }

    @Override
    public String toString() {
        return this.label;
    }
}
