/*
 * A reference to a Block that also fixes a device type at construction. ObjectRef keeps the
 * block's element holder and the id, and getPath reports ACCESSORY for every subclass.
 */
package app.layout.model2;

public abstract class BlockHolder<T extends Block> extends ObjectRef<T> {
    private final DeviceType type;

    protected BlockHolder(T accessory, DeviceType type, int id) {
        super(accessory, id);
        this.type = type;
    }

    /**
     * Final, so subclasses cannot report a type other than the one passed in.
     */
    public final DeviceType getType() {
        return type;
    }

    /**
     * The target is an accessory.
     */
    @Override
    public VehicleKind getPath() {
        return VehicleKind.ACCESSORY;
    }
}
