/*
 * Handler whose flag defaults to false and whose accessory sessions are HardwareInfo instances
 * bound to this handler.
 */
package app.p50x;

import app.layout.model2.BitOperation;
import app.layout.model2.DecoderCapabilities;
import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;
import loco.protocol.AddressInfo;

public final class ReplyFactory extends BaseHandler {

    private static final DecoderCapabilities CODEC3 = DecoderCapabilities.withProgramming(1024, false, BitOperation.WRITE_BYTE, BitOperation.READ_BYTE);

    public ReplyFactory(ControlHandler center) {
        super(center, false);
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream protocol) {
        return new HardwareInfo(protocol, this);
    }

    @Override
    public final int getDefaultLimit(AddressInfo rawData) {
        // Extended protocols get 17 when isFlagSet is true and 9 otherwise; all other protocols
        // get 5.
        return rawData.protocol().isExtended() ? (isFlagSet() ? 17 : 9) : 5;
    }
}
