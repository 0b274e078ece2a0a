package motorola;

import app.station.MessageFilter;

/**
 * A stream sink that accepts Motorola packets and processes them.
 *
 */
public interface MotorolaSink extends MessageFilter<MotorolaPacket> {
}
