/*
 * Station that reports it does not use the legacy locomotive protocol; construction and the choice
 * of connection are inherited unchanged.
 */
package app.loco;

import app.station.DuplexStream;

public final class StationInterface extends Station {

    public StationInterface(final DuplexStream streams, final InterfaceSettings settings) {
        super(streams, settings);
    }

    @Override
    protected boolean usesLegacyLocoProtocol() {
        return false;
    }

}
