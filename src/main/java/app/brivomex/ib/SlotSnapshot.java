package app.brivomex.ib;

import app.station.AddressableItem;
import app.collect.immutable.ByteCodec;

/**
 * Snapshot of a single slot at the moment of its creation.
 */
public final class SlotSnapshot extends AddressableItem<SlotSnapshot> {

    private final SlotStatus status;
    private final int id;
    private final long timestamp;

    /**
     * Create a slot with some information.
     *
     * @param slotNumber the number of the slot.
     * @param address the loco address of this slot.
     * @param status the current status of the slot.
     * @param id the identity of the client using the slot.
     */
    public SlotSnapshot(int slotNumber, int address, SlotStatus status, int id) {
        // status must not be null, since isInUse and isCommonOrInUse call it.
        super(slotNumber, address);
        this.status = status;
        this.id = id;
        // Set on every construction, so each changed copy from the with methods gets a new time. A
        // call that returns this keeps the old time.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * @return the ID of the client using the slot.
     */
    public int getThrottleId() {
        return id;
    }

    /**
     * @return the status of the slot.
     */
    public SlotStatus getStatus() {
        return status;
    }

    /**
     * @return creation time of this snap shot.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isCommonOrInUse() {
        return status.isCommonOrInUse();
    }

    public boolean isInUse() {
        return status.isInUse();
    }

    public SlotSnapshot withId(int slotNumber) {
        // Only the slot number changes; address, status and ID are kept.
        if (getNumber() == slotNumber) {
            return this;
        }
        return new SlotSnapshot(slotNumber, getAddress(), status, id);
    }

    public SlotSnapshot withStatus(SlotStatus status) {
        if (this.status == status) {
            return this;
        }
        return new SlotSnapshot(getNumber(), getAddress(), status, id);
    }

    public SlotSnapshot withStatusAndId(SlotStatus status, int id) {
        if (this.status == status && this.id == id) {
            return this;
        }
        return new SlotSnapshot(getNumber(), getAddress(), status, id);
    }

    @Override
    public String toString() {
        return describe("Slot") + ", status=" + status + ByteCodec.hexString(id, 2, ", ID=0x");
    }

}
