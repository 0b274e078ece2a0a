package app.control.accessory;

import app.collect.immutable.EnumValueMap;
import app.collect.immutable.Messages;
import app.collect.immutable.ValueLookup;

/**
 * {@code ModuleType} lists S88 modules types.
 */
public enum ModuleType implements ValueLookup<ModuleType> {

    /**
     * The numbers are the module type codes from the GET_MODULES reply and must be unique. DEFAULT
     * has 16 channels, so an unknown module is treated as having 16.
     */
    DEFAULT(0, Messages.translate("unknown"), 16),
    GBM8(49, "LoDi-8-GBM", 8),
    RM16(50, "LoDi-RM-16+", 16);

    /**
     * The lookup table used in {@link #forValue(int)} and {@link #fromValue(int)}.
     */
    private static final EnumValueMap<ModuleType> LOOKUP = EnumValueMap.of(values());

    /**
     * Returns the type for the specified value, or {@link #DEFAULT} if there is none.<p>
     *
     * @param value the value for Rektor protocol
     *
     * @return the type for the specified value
     */
    public static ModuleType forValue(int value) {
        // Any other code, for example 51, gives DEFAULT and never null.
        return LOOKUP.getOr(value, DEFAULT);
    }

    /**
     * The value for this enumeration according to Rektor protocol.
     */
    private final int value;

    /**
     * The label.
     */
    private final String label;

    /**
     * The number of channels in the module.
     */
    private final int channels;

    /**
     * Constructor with a value.<p>
     *
     * @param value    the value for Rektor protocol
     * @param label    the label
     * @param channels the number of channels in the module
     */
    ModuleType(int value, String label, int channels) {
        this.value = value;
        this.label = label;
        this.channels = channels;
    }

    @Override // implements ValueLookup
    public final int getValue() {
        return value;
    }

    /**
     * Returns the label for this item.<p>
     *
     * @return the label for this item
     */
    public final String getLabel() {
        return label;
    }

    /**
     * Returns the number of channels for this module.<p>
     *
     * @return the number of channels for this module
     */
    public final int getChannelCount() {
        return channels;
    }

    @Override // overridden
    public final String toString() {
        return label;
    }

    @Override // implements ValueLookup
    public final ModuleType fromValue(int value) {
        // Unlike forValue, an unknown code falls back to this constant rather than DEFAULT.
        return LOOKUP.getOr(value, this);
    }
}
