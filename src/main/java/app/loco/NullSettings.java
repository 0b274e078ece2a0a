/*
 * Settings with no handler: createHandler returns null, so callers get no AccessoryHandler for
 * this configuration.
 */
package app.loco;

import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class NullSettings extends BaseSettings {

    public NullSettings(final ControlHandler callback) {
        super(callback);
    }

    @Override
    public AccessoryHandler createHandler(final DuplexStream streams) {
        return null;
    }

}
