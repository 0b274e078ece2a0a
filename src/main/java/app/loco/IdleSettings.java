/*
 * Settings for a station that polls its interface on a timer. The idle interval is read in
 * seconds, defaulting to 30, and createHandler builds an IdleStation bound to these settings.
 */
package app.loco;

import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import app.station.AccessoryHandler;

public final class IdleSettings extends PrefixSettings {

    public IdleSettings(final ControlHandler callback, final boolean defaultUsePrefix) {
        super(callback, defaultUsePrefix);
    }

    public int getIdleInterval() {
        return getIntValue(ConfigVariable.IDLE_INTERVAL, 30);
    }

    @Override
    public AccessoryHandler createHandler(final DuplexStream streams) {
        return new IdleStation(streams, this);
    }
}
