/*
 * Base for station accessory handlers that keep two defaults, an event interval and a flag, which
 * are read and written through config options. The getters return the stored option and fall back
 * to the constructor value. Subclasses override getDefaultLimit and createHandler, and
 * StatusHandler also narrows isSupported.
 */
package app.p50x;

import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import loco.protocol.AddressInfo;

public abstract class BaseHandler extends BaseAccessory {

    /**
     * Default for the EVENT_INTERVAL option; getTimeout2 returns it when the option is not set.
     */
    private final int timeout;
    /**
     * Default for the NEW_FUNCTIONS option, returned by isFlagSet when the option is not set.
     */
    private final boolean flag;

    private static final DecoderCapabilities CODEC = DecoderCapabilities.withProgramming(1024, false, BitOperation.WRITE_BYTE);

    protected BaseHandler(ControlHandler center, int timeout, boolean flag) {
        super(center);
        this.timeout = timeout;
        this.flag = flag;
    }

    /**
     * Uses 100 as the timeout default.
     */
    protected BaseHandler(ControlHandler center, boolean flag) {
        this(center, 100, flag);
    }

    public final int getTimeout2() {
        return getIntValue(ConfigVariable.EVENT_INTERVAL, timeout);
    }

    public final boolean isFlagSet() {
        return getBoolValue(ConfigVariable.NEW_FUNCTIONS, flag);
    }

    public final void setTimeout(int value) {
        // The constructor default is passed together with the new value.
        setIntOption(ConfigVariable.EVENT_INTERVAL, value, timeout);
    }

    public final void setFlag(boolean value) {
        setBoolOption(ConfigVariable.NEW_FUNCTIONS, value, flag);
    }

    @Override
    public int getSupportedSteps(AddressInfo rawData) {
        // Delegates to the inherited getChannelLimit, unlike AbstractMessageHandler, which returns
        // the address number itself.
        return getChannelLimit(rawData);
    }

    @Override
    public boolean isSupported(ControlType type) {
        return true;
    }

    @Override
    public int getDefaultLimit(AddressInfo rawData) {
        // Extended protocols get 9 and all others get 5; subclasses override this to use the flag.
        return rawData.protocol().isExtended() ? 9 : 5;
    }
}
