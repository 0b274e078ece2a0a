/*
 * Holds the settings of a command station connection: the enabled track protocols, packed four
 * bits per protocol into one integer configuration value, and an event interval that defaults to
 * 500. getProtocols unpacks that value into a list of up to three protocols, and setProtocols
 * packs a list back, lowest nibble first. It also creates the session handler for a stream,
 * passing itself to it, and answers controller queries from constants or from the arguments.
 */
package app.control.accessory;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import app.layout.model2.DeviceType;
import app.collect.immutable.ImmutableList;
import app.collect.immutable.ImmutableSet;
import app.station.BaseAccessory;
import app.station.BaseDecoder;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DecoderController;
import app.station.DuplexStream;
import app.station.Protocol;
import app.station.ProtocolController;
import loco.protocol.AddressInfo;

public final class ProtocolSettings extends BaseDecoder implements DecoderController, ProtocolController {

    private static final DecoderCapabilities OPTIONS =
            DecoderCapabilities.withMain(1024, true, BitOperation.WRITE_BYTE,
                                         BitOperation.WRITE_BIT, BitOperation.READ_BYTE);

    public ProtocolSettings(ControlHandler panel) {
        super(panel);
    }

    @Override
    public final RektorSession createHandler(DuplexStream stream) {
        return new RektorSession(stream, this);
    }

    /**
     * A stored zero means no protocol. The value is split by how many nibbles it uses: one
     * protocol if it fits in 4 bits, two if it fits in 8, otherwise three from bits 0-11, with any
     * higher bits ignored. For example, 0x21 gives the protocols for codes 1 and 2, in that order.
     */
    public final ImmutableList<Protocol> getProtocols() {
        int aValue = getIntValue(ConfigVariable.PROTOCOLS, 1);
        if (0 == aValue) {
            return ImmutableList.empty();
        }
        int p1 = aValue & 0xF;
        if (p1 == aValue) {
            return ImmutableList.ofSingle(Protocol.forCode(aValue));
        }
        Protocol protocol1 = Protocol.forCode(p1);
        if ((aValue & 255) == aValue) {
            Protocol protocol2 = Protocol.forCode((aValue >>> 4) & 0xF);
            return ImmutableList.of2(protocol1, protocol2);
        }
        Protocol protocol2 = Protocol.forCode((aValue >>> 4) & 0xF);
        Protocol protocol3 = Protocol.forCode((aValue >>> 8) & 0xF);
        return ImmutableList.of3(protocol1, protocol2, protocol3);
    }

    public final int getEventInterval() {
        return getIntValue(ConfigVariable.EVENT_INTERVAL, 500);
    }

    public final void setEventInterval(int interval) {
        setIntOption(ConfigVariable.EVENT_INTERVAL, interval, 500);
    }

    @Override
    public final ImmutableSet<AccessoryOutputType> findDecoders(DeviceType aType) {
        return BaseAccessory.ALL_FLAG_SET;
    }

    /**
     * The first protocol goes into bits 0-3 and the second into bits 4-7. Protocols with values 1
     * and 2 store 0x21, and an empty list stores 0.
     */
    @Override
    public final void setProtocols(ImmutableList<Protocol> protocols) {
        int pValue = 0;
        int pos = 0;
        // each protocol takes 4 bits
        for (Protocol protocol : protocols) { pValue += protocol.getValue() << pos;
                                             pos += 4; }
        setIntOption(ConfigVariable.PROTOCOLS, pValue, 1);
    }

    @Override
    public final boolean isSupported(ControlType type) {
        return type.isBoosters();
    }

    @Override
    public final int getDefaultLimit(AddressInfo info) {
        return info.bits();
    }
}
