package app.layout.model2;

/**
 * The state of a light: its brightness packed into one int by the light's LightType (up to three
 * channel fields of 10 bits, the first channel in the highest field). 0 is off; NONE (-1) is no
 * state. Off, full and no state are shared instances.
 */
public final class LightState implements ObjectType {

    private static final int FULL_VALUE = 0x3fffffff;

    public static final LightState NONE = new LightState(-1, "NONE");

    public static final LightState OFF = new LightState(0, "OFF");

    public static final LightState FULL = new LightState(FULL_VALUE, "FULL");

    public static final LightState ON = FULL;

    public static final LightState LIT = FULL;

    public static final LightState UNLIT = OFF;

    public static final LightState DEFAULT = OFF;

    /** Only the first (red) field lit at full level. */
    public static final LightState RED = new LightState(0x3ff << 20, "RED");

    /** Only the second (green) field lit at full level. */
    public static final LightState GREEN = new LightState(0x3ff << 10, "GREEN");

    private final int value;

    private final String name;

    private LightState(int value, String name) {
        this.value = value;
        this.name = name;
    }

    /**
     * The state of the packed value; negative values give NONE.
     */
    public static LightState of(int value) {
        if (value < 0) {
            return NONE;
        }
        switch (value) {
            case 0:
                return OFF;
            case FULL_VALUE:
                return FULL;
            default:
                if (value == RED.value) {
                    return RED;
                } else if (value == GREEN.value) {
                    return GREEN;
                }
                return new LightState(value, null);
        }
    }

    public static LightState forValue(int value) {
        return of(value);
    }

    @Override
    public int getValue() {
        return value;
    }

    public boolean isOn() {
        return value > 0;
    }

    public boolean isLit() {
        return isOn();
    }

    public boolean isGreen() {
        return this == GREEN;
    }

    public boolean isUnknown() {
        return this == NONE;
    }

    @Override
    public boolean isActive() {
        return isOn();
    }

    @Override
    public boolean isHidden() {
        return this == NONE;
    }

    @Override
    public DeviceType getCategory() {
        return DeviceType.LIGHT;
    }

    @Override
    public String name() {
        return name != null ? name : "0x" + Integer.toHexString(value);
    }

    /**
     * Packed values are compared, so two equal brightness states match.
     */
    @Override
    public boolean matches(ObjectType q) {
        return q instanceof LightState && ((LightState) q).value == value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LightState && ((LightState) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name();
    }
}
