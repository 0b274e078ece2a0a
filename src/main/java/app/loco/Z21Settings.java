/*
 * Provides settings for a station type that adds a base module number, default 0. It creates a
 * ModuleProgrammer as its accessory handler and passes itself, so the programmer reads the base
 * module when it is constructed. With a base of 0 that programmer disables module mapping.
 */
package app.loco;

import app.layout.model2.BitOperation;
import app.layout.model2.DecoderCapabilities;
import loco.protocol.AddressInfo;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class Z21Settings extends BaseSettings {

    private static final DecoderCapabilities settingsCache =
        DecoderCapabilities.withMain(0x400, false, BitOperation.WRITE_BYTE, BitOperation.WRITE_BIT) ;

    public Z21Settings(ControlHandler parent) {
        super(parent);
    }

    public int getBaseModule() {
        return getIntValue(ConfigVariable.BASE_MODULE,0);
    }

    public void setBaseModule(int baseModule) {
        setIntOption(ConfigVariable.BASE_MODULE,baseModule,0);
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream stream) {
        return new ModuleProgrammer(stream, this);
    }

    @Override
    public int getDefaultLimit(AddressInfo route) {
        // Fixed at 21 for every route, replacing the protocol-based limit from the parent.
        return 21;
    }
}
