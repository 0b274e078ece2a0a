/*
 * Handler whose flag defaults to true and which supports only control types that report feedback.
 * Its accessory sessions are VehicleNameReply instances bound to this handler.
 */
package app.p50x;

import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;
import loco.protocol.AddressInfo;
import vehicle.names.VehicleNameReply;

public final class StatusHandler extends BaseHandler {

    public StatusHandler(ControlHandler center) {
        super(center, true);
    }

    @Override
    public boolean isSupported(ControlType type) {
        return type.isFeedbacks();
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream protocol) {
        return new VehicleNameReply(protocol, this);
    }

    @Override
    public int getDefaultLimit(AddressInfo rawData) {
        // Extended protocols get 29 when isFlagSet is true and 17 otherwise; all other protocols
        // get 5.
        return rawData.protocol().isExtended() ? (isFlagSet() ? 29 : 17) : 5;
    }
}
