/*
 * Prefix-capable settings whose handler is a StationInterface, a station that reports no legacy
 * locomotive protocol; everything else is inherited from PrefixSettings.
 */
package app.loco;

import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class InterfaceSettings extends PrefixSettings {

    public InterfaceSettings(final ControlHandler callback, final boolean defaultUsePrefix) {
        super(callback, defaultUsePrefix);
    }

    @Override
    public AccessoryHandler createHandler(final DuplexStream streams) {
        return new StationInterface(streams, this);
    }
}
