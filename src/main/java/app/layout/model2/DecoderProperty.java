/*
 * Enumerates the properties that a decoder record can hold. Each property is tagged with a stored
 * value class and an option class. Most constants use one class for both; OPTIONS stores a
 * BitEnumSet whose option class is DecoderOptions. The predicates test for specific constants, and
 * PRIMARY_KEYS groups the identifying fields.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.io.PathName;
import app.sound.SoundSample;
import app.station.Accessory;
import loco.protocol.SelectableProtocol;

public enum DecoderProperty implements PropertyKey {
    
    NAME(String.class),
    DESCRIPTION(String.class),
    COMMENT(String.class),
    ID(Address3.class),
    OPTIONS(BitEnumSet.class, DecoderOptions.class),
    INTERFACE(Accessory.class),
    ADDRESS(Address.class),
    PROTOCOL(SelectableProtocol.class),
    OUTPUT_DEVICE(AccessoryOutputType.class),
    SWITCH_TIME(Integer.class),
    STATE_DELAY(Integer.class),
    CONFIGURATION(Configuration2.class),
    TYPE(DeviceType.class),
    LENGTHS(LengthModel.class),
    SPEEDS(SpeedLimits.class),
    INITIAL_STATE(ObjectType.class),
    CONNECTED_STATE(AccessoryState3.class),
    STATE_MAPPING(StateMapping.class),
    STATE_FEEDBACKS(ElementSet.class),
    OCCUPANCY_FEEDBACKS(FeedbackSet.class),
    END_STATE_FEEDBACK(Signal3.class),
    TURNOUT_TYPE(SectionOptions.class),
    SIGNAL_TYPE(SignalType.class),
    RELAY_TYPE(RelayType.class),
    CROSSING_TYPE(CrossingType.class),
    TURNTABLE_DECODER(DecoderType2.class),
    TURNTABLE_CONNECTIONS(CellRing.class),
    TRANSFER_TABLE_DECODER(DecoderVendor.class),
    TRANSFER_TABLE_CONNECTIONS(ConnectionSet2.class),
    SHIFT_TABLE_DECODER(DecoderType.class),
    SHIFT_TABLE_CONNECTIONS(ConnectionSet.class),
    STEP_DELAY(Integer.class),
    BLINK_RATE(Integer.class),
    RESERVATION_LIMIT(Integer.class),
    RELAY_MAPPINGS(ItemMappings.class),
    DECOUPLER_TYPE(ImpulseType.class),
    SIGNAL_DISPLAY_CONFIG(DisplayMode.class),
    SIGNAL_DISPLAY(ContentState.class),
    LIGHT_TYPE(LightType.class),
    SOUND_TYPE(SoundType.class),
    DURATION(Float.class),
    VOLUME(Float.class),
    BALANCE(Float.class),
    PATH(PathName.class),
    LIGHT_COLOR(LightColor.class),
    SOUND_LEVELS(SoundSample.class),
    SOUND_DEVICE(String.class);

    /**
     * Six of the constants form the primary keys. ADDRESS and TYPE are not among them.
     */
    public static final PropertyDefinition<DecoderProperty> PRIMARY_KEYS = new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, INTERFACE, SOUND_DEVICE);
    
    private final Class<?> type;
    private final Class<?> valueType;
    
    private DecoderProperty(Class<?> type) {
        // A single-class constant uses that class as both its stored class and its option class.
        this(type, type);
    }

    private DecoderProperty(Class<?> type, Class<?> valueType) {
        this.type = type;
        this.valueType = valueType;
    }

    @Override
    public boolean isIdentity() {
        return this == ID;
    }

    public boolean isAddress() {
        return this == ADDRESS;   
    }

    public boolean isEntityTyped() {
        // Tests the stored class, not the option class. For OPTIONS this means BitEnumSet is
        // checked against Indicator.
        return Indicator.class.isAssignableFrom(type);
    }
    
    public boolean isTypeOrEntity() {
        // TYPE stores a DeviceType, and this method adds it to the properties whose stored class
        // is assignable to Indicator.
        return (this == TYPE) || isEntityTyped();
    }
    
    @Override
    public Class<?> getValueClass() {
        // Returns the stored class. It differs from getOptionClass only for OPTIONS.
        return type;
    }

    @Override
    public boolean isName() {
        return this == NAME;
    }

    @Override
    public boolean isInterface() {
        return this == INTERFACE;
    }

    @Override
    public Class<?> getOptionClass() {
        return valueType;
    }
}
