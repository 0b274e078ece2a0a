package calnevan.vendor;

import app.station.MessageFilter;

/**
 * The external media for DCC generation.
 *
 */
public interface PacketOutput extends MessageFilter<DccPacket> {
}
