/*
 * Base settings that add a boolean prefix option, stored under ConfigVariable.PREFIX with a
 * default supplied to the constructor. By default createHandler builds a plain Station. Station
 * reads isPrefix at construction to choose between a LanConnection and a plain
 * XpressNetController.
 */
package app.loco;

import app.layout.model2.BitOperation;
import app.layout.model2.DecoderCapabilities;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public class PrefixSettings extends BaseSettings {
    private static final DecoderCapabilities CAPABILITIES
            = DecoderCapabilities.withProgramming(1024, false,
                    BitOperation.WRITE_BYTE, BitOperation.WRITE_BIT, BitOperation.READ_BYTE);
    private final boolean defaultPrefix;

    public PrefixSettings(final ControlHandler callback, final boolean defaultUsePrefix) {
        super(callback);
        this.defaultPrefix = defaultUsePrefix;
    }

    public final boolean isPrefix() {
        return this.getBoolValue(ConfigVariable.PREFIX, defaultPrefix);
    }

    public final void setPrefix(final boolean newValue) {
        // setBoolOption receives the same default that isPrefix falls back to.
        this.setBoolOption(ConfigVariable.PREFIX, newValue, defaultPrefix);
    }

    @Override
    public AccessoryHandler createHandler(final DuplexStream streams) {
        return new Station(streams, this);
    }

}
