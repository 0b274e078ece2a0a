/*
 * Plan element that binds a Locomotive4 to a RelayState and a delay, which it passes to
 * SettingsItem, and reports them as a BLOCK_ACTIVE action on the BLOCK path.
 */
package app.layout.model2;

public final class BlockActiveElement extends SettingsItem<Locomotive4> {

    public BlockActiveElement(Locomotive4 train, RelayState state, int delay) {
        super(train, state, delay);
    }

    @Override
    public ActionType createState() {
        return ActionType.BLOCK_ACTIVE;
    }

    @Override
    public VehicleKind getPath() {
        return VehicleKind.BLOCK;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else if (obj != null && BlockActiveElement.class == obj.getClass()) {
            return isSameAs((BlockActiveElement) obj);
        } else {
            return false;
        }
    }
}
