/*
 * Enumerates the properties of a rolling-stock item. Each property pairs a stored value class with
 * an option class. PRIMARY_KEYS groups the identifying fields, and `get` reports
 * RollingStockType.WAGON for every constant.
 */
package app.layout.model2;

import app.collect.immutable.BitEnumSet;
import app.station.Accessory;
import app.model.Category;
import loco.protocol.DecoderType;

public enum ItemProperty implements Provider {
    
    NAME(String.class), 
    DESCRIPTION(String.class), 
    COMMENT(String.class),
    ID(Address3.class), 
    /**
     * OPTIONS is declared as BitEnumSet while its values are VehicleEvent. Single-class constants
     * use the same class for both.
     */
    OPTIONS(BitEnumSet.class, VehicleEvent.class), 
    INTERFACE(Accessory.class), 
    ADDRESS(AddressChain.class), 
    DECODER(DecoderType.class), 
    CONFIGURATION(Configuration2.class),
    ACTIVE(Boolean.class), 
    TYPE(WagonType.class), 
    LENGTH(Float.class), 
    GAUGE(Category.class), 
    CABIN(VehicleSide.class), 
    SPEED_LIMIT(SpeedLimit.class),
    FEEDBACK_OFFSETS(FeedbackOffsets.class),
    FUNCTIONS_INFO(NamedPinTable.class),
    PERMISSIONS(ActionSet.class),
    IMAGE(ImageFile.class),
    TRAIN(RollingStock.class),
    DECODER_ID(ElementId.class);
    
    /**
     * Six constants form the primary keys, ending with DECODER_ID.
     */
    public static final PropertyDefinition<ItemProperty> PRIMARY_KEYS = new PropertyDefinition<>(NAME, DESCRIPTION, COMMENT, ID, INTERFACE, DECODER_ID);
    
    private final Class<?> type;
    private final Class<?> valueType;
    
    private ItemProperty(Class<?> type) {
        // A single-class constant uses the same class for both roles.
        this(type, type);
    }
    
    private ItemProperty(Class<?> type, Class<?> valueType) {
        this.type = type;
        this.valueType = valueType;
    }

    @Override
    public boolean isIdentity() {
        return this == ID;
    }
    
    @Override
    public RollingStockType get() {
        return RollingStockType.WAGON;
    }

    @Override
    public Class<?> getValueClass() {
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
