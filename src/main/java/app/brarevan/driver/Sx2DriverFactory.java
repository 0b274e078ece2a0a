/*
 * Holds the SX2 settings (a protocol bit set and a long address offset defaulting to 128) and
 * builds an Sx2Driver for a stream. The driver receives three poll states: the first is 0x70 when
 * extra channels are present and 0x68 otherwise, and the rest are 0x70. Function limits are the
 * smaller of a decoder's effective bits and the requested count, with 17 as the default.
 */
package app.brarevan.driver;

import app.collect.immutable.BitEnumSet;
import loco.protocol.AddressInfo;
import loco.protocol.ProtocolType;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import app.station.slx.BusConfig;

/**
 * Configuration and handler creation for communication with SX2 devices.
 */
public final class Sx2DriverFactory extends BusConfig {

    public Sx2DriverFactory(ControlHandler logger) {

        super(logger);
    }

    public BitEnumSet<ProtocolType> readProtocols() {

        // The protocols are stored as one integer bit set, defaulting to 0.
        return BitEnumSet.create(getIntValue(ConfigVariable.PROTOCOLS, 0), ProtocolType.class);
    }

    public final void setLongAddressOffset(int newOffset) {
        setIntOption(ConfigVariable.LONG_ADDRESS_OFFSET, newOffset, 128);
    }

    public final int getLongAddressOffset() {
        return getIntValue(ConfigVariable.LONG_ADDRESS_OFFSET, 128);
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream stream) {

        // Index 0 depends on the extra-channel setting; the driver uses the entry at the accessory
        // bus index for a constructor value.
        final int[] pollStates = new int[3];
        pollStates[0] = hasExtraChannels() ? 0x70 : 0x68;
        for (int i = 1; i < pollStates.length; ++i) {
            pollStates[i] = 0x70;
        }
        return new Sx2Driver(stream, this, pollStates);
    }

    @Override
    public int getLimit(AddressInfo info, int bits) {
        return Math.min(info.effectiveBits(), bits);
    }

    @Override
    public int getDefaultLimit(AddressInfo info) {
        return 17;
    }
}
