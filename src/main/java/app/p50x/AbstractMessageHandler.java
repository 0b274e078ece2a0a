/*
 * Gives BaseHandler subclasses a fixed answer for decoder lookups, a step count read directly from
 * the address info, and a larger default limit for extended protocols. The public constructor
 * fixes the timeout default at 50 and the flag default at false, while subclasses may pass both.
 */
package app.p50x;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.BitOperation;
import app.layout.model2.DecoderCapabilities;
import app.layout.model2.DeviceType;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import loco.protocol.AddressInfo;

public abstract class AbstractMessageHandler extends BaseHandler {

    private static final DecoderCapabilities CODEC2 = DecoderCapabilities.withProgramming(1024, true, BitOperation.WRITE_BYTE, BitOperation.READ_BYTE);

    public AbstractMessageHandler(ControlHandler center) {
        super(center, 50, false);
    }

    protected AbstractMessageHandler(ControlHandler center, int timeout, boolean flag) {
        super(center, timeout, flag);
    }

    @Override
    public final ImmutableSet<AccessoryOutputType> findDecoders(DeviceType type) {
        // The same ALL_FLAG_SET is returned whatever device type is asked for.
        return BaseAccessory.ALL_FLAG_SET;
    }

    @Override
    public final int getSupportedSteps(AddressInfo rawData) {
        return rawData.number();
    }

    @Override
    public int getDefaultLimit(AddressInfo rawData) {
        // For extended protocols the result is 29 when isFlagSet is true and 17 otherwise; all
        // other protocols get 5.
        return rawData.protocol().isExtended() ? (isFlagSet() ? 29 : 17) : 5;
    }
}
