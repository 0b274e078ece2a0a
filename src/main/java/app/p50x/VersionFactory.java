/*
 * Handler whose flag defaults to true and whose accessory sessions are VersionInfo instances.
 */
package app.p50x;

import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;
import app.version.VersionInfo;
import loco.protocol.AddressInfo;

public final class VersionFactory extends BaseHandler {

    public VersionFactory(ControlHandler center) {
        super(center, true);
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream protocol) {
        return new VersionInfo(protocol, this);
    }

    @Override
    public int getDefaultLimit(AddressInfo rawData) {
        // The flag is not checked: extended protocols get 17 and all other protocols get 5.
        return rawData.protocol().isExtended() ? 17 : 5;
    }
}
