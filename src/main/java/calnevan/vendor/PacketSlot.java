/*
 * MessageBuffer for one address, backed by a five-element DccPacket array; toString shows its
 * channel.
 */
package calnevan.vendor;

import app.station.MessageBuffer;

public final class PacketSlot extends MessageBuffer<DccPacket> {

    public PacketSlot(int address) {
        super(address, new DccPacket[5]);
    }

    @Override
    public String toString() {
        return "DCC slot: " + getChannel();
    }

}
