package app.control.accessory;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * {@code BoosterType} lists the types of digital boosters.
 */
public enum BoosterType implements ValueLookup<BoosterType> {

    /**
     * The numbers are the Rektor protocol codes that LOOKUP uses as keys, so each one must be
     * unique.
     */
    UNKNOWN(0, Messages.translate("unknown")),
    UCON_BOOSTER(1, "\u03bcCon-Booster"),
    RAILSPEED(2, "RAILspeed"),
    LODI_DUO_BOOSTER(3, "LoDi-Booster"),
    CDE(4, "CDE"),
    TRAINSPEED(5, "LoDi-TrainSpeed"),
    LODI_POWER_BOOSTER(6, "LoDi-Booster 10A");

    /**
     * The lookup table used in {@link #forValue(int)} and {@link #fromValue(int)}.
     */
    private static final EnumValueMap<BoosterType> LOOKUP = EnumValueMap.of(values());

    /**
     * Returns the type for the specified value.<p>
     *
     * @param value one of {@code 0, 1, 2, 3, 4, 5 or 6}
     *
     * @return the type for the specified value, or {@link #UNKNOWN} if the {@code value} is otherwise
     */
    public static BoosterType forValue(int value) {
        // Any code not listed here maps to UNKNOWN and never to null.
        return LOOKUP.getOr(value, UNKNOWN);
    }

    /** The value for Rektor protocol. */
    private final int value;

    /** The label for this type. */
    private final String label;

    /**
     * Constructor with the specified value.<p>
     *
     * @param value the value for Rektor protocol
     * @param label the label
     */
    BoosterType(int value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override // implements ValueLookup
    public BoosterType fromValue(int value) {
        // Unlike forValue, an unknown code falls back to this constant rather than to UNKNOWN.
        return LOOKUP.getOr(value, this);
    }

    @Override // implements ValueLookup
    public int getValue() {
        return value;
    }

    /**
     * Returns whether this type is a booster device.<p>
     *
     * @return {@code true} if this type is a booster device
     */
    public boolean isBooster() {
        // RAILSPEED, CDE and TRAINSPEED are not boosters. isLoDiBooster tests a subset of these
        // constants.
        return this == UCON_BOOSTER || this == LODI_DUO_BOOSTER || this == LODI_POWER_BOOSTER;
    }

    @Override // overridden
    public String toString() {
        return label;
    }

    /**
     * Returns if this type is a booster device from <em>LoD-i</em>.<p>
     *
     * @return {@code true} if this type is a booster device from <em>LoD-i</em>
     */
    public boolean isLoDiBooster() {
        return this == LODI_DUO_BOOSTER || this == LODI_POWER_BOOSTER;
    }

    /**
     * Returns if this type is {@link #RAILSPEED} or {@link #TRAINSPEED}.<p>
     *
     * @return {@code true} if this type is {@link #RAILSPEED} or {@link #TRAINSPEED}
     */
    public boolean isSpeedMeasure() {
        // These are the only two types for which this returns true. Neither of them counts as a
        // booster.
        return this == RAILSPEED || this == TRAINSPEED;
    }
}
