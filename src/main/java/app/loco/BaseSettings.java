/*
 * Holds shared decoder settings: the loco polling interval and the new-functions flag are read and
 * written through the inherited option accessors. Each uses the same default (100 and true) on
 * both read and write, and the flag feeds the per-route function limit.
 */
package app.loco;

import app.layout.model2.ControlType;
import loco.protocol.AddressInfo;
import app.station.BaseDecoder;
import app.station.ConfigVariable;
import app.station.ControlHandler;

public abstract class BaseSettings extends BaseDecoder {

    public BaseSettings(ControlHandler parent) {
        super(parent);
    }

    public int getLocPollingInterval() {
        return getIntValue(ConfigVariable.LOC_POLLING_INTERVAL, 100);
    }

    public boolean getNewFunctions() {
        return getBoolValue(ConfigVariable.NEW_FUNCTIONS,true);
    }

    public void setNewFunctions(boolean newFunctions) {
        setBoolOption(ConfigVariable.NEW_FUNCTIONS,newFunctions, true);
    }

    public void setLocPollingInterval(int interval) {
        setIntOption(ConfigVariable.LOC_POLLING_INTERVAL, interval, 100);
    }

    @Override
    public final boolean isSupported(ControlType controlType) {
        return true;
    }

    @Override
    public int getMaxPacketSize() {
        return 128;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDefaultLimit(AddressInfo route) {
        // Extended-protocol routes get 29 functions when new functions are on and 13 when they are
        // off; any other route gets 5 whatever the flag says.
        return route.protocol().isExtended() ? getNewFunctions() ? 29 : 13 : 5;
    }
}
