/*
 * Table-like devices and key aspects; each pairs a DeviceType category, returned by getType, with
 * the ObjectType class of its positions, e.g. TURNTABLE with TurntablePosition.
 */
package app.layout.model2;

public enum TableType implements Indicator {

    KEY(DeviceType.ASPECT,AccessoryState3.class),
    TURNTABLE(DeviceType.TURNTABLE,TurntablePosition.class),
    TRANSFER_TABLE(DeviceType.TRANSFER_TABLE,TransferTable.class),
    SHIFT_TABLE(DeviceType.SHIFT_TABLE,ShiftTableState.class);

    private final DeviceType category;

    private final Class<? extends ObjectType> partClass;
    
    private TableType(DeviceType category, Class<? extends ObjectType> partClass) {
        this.category = category;
        this.partClass = partClass;
    }

    @Override
    public DeviceType getType() {
        return category;
    }

}
