/*
 * SlotPool of PacketSlots with a fixed slot array size and a wraparound flag, making a new
 * PacketSlot for each address requested.
 */
package calnevan.vendor;

import app.station.SlotPool;

public final class PacketSlotPool extends SlotPool<DccPacket, PacketSlot> {

    public PacketSlotPool(int slotCount, boolean wraparound) {
        super(new PacketSlot[slotCount], wraparound);
    }

    @Override
    protected final PacketSlot createSlot(int address) {
        return new PacketSlot(address);
    }

}
