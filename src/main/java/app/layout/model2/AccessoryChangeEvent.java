package app.layout.model2;

/**
 * Basic accessory operation
 */
public final class AccessoryChangeEvent extends BlockHolder<Block> {
    /**
     * Create accessory state mode
     *
     * @param accessory activated element (optional)
     * @param targetId  target identifier
     */
    public AccessoryChangeEvent(Block accessory, int targetId) {
        // A null accessory is allowed; its type is then recorded as UNKNOWN.
        super(accessory, (null == accessory) ? DeviceType.UNKNOWN : accessory.getType(), targetId);
    }

    @Override
    public final ActionType createState() {
        return ActionType.ACCESSORY_CHANGE;
    }

    /**
     * Equal only for the same runtime class, with the remaining comparison left to
     * sameBlockHolder.
     */
    public final boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        AccessoryChangeEvent that = (AccessoryChangeEvent) o;
        return sameAccessory(that);
    }

    /**
     * Compare state
     *
     * @param e accessory state
     * @return {@code true} for same accessory
     */
    public boolean sameAccessory(AccessoryChangeEvent e) {
        return isSameRef(e);
    }
}
