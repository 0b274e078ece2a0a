package motorola;

import app.station.MessageBuffer;
import app.station.SlotPool;

/**
 * The slot table of the Motorola generator: per address the latest speed packet and one packet
 * for each of the functions F1 to F4.
 */
public final class MotorolaSlotTable extends SlotPool<MotorolaPacket, MessageBuffer<MotorolaPacket>> {

    @SuppressWarnings("unchecked")
    public MotorolaSlotTable(int slotCount, boolean wraparound) {
        super((MessageBuffer<MotorolaPacket>[]) new MessageBuffer[slotCount], wraparound);
    }

    @Override
    protected MessageBuffer<MotorolaPacket> createSlot(int address) {
        return new MessageBuffer<MotorolaPacket>(address, new MotorolaPacket[4]);
    }

}
