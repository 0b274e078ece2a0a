package app.control.feedback;

import app.layout.model2.ControlType;
import loco.protocol.AddressInfo;
import loco.protocol.DecoderType;
import app.station.BaseAccessory;
import app.station.ControlHandler;

/**
 * A superclass for controllers that support every control type and use
 * eight bit function groups; Brarevan decoders get eight functions by
 * default, other protocols two.
 */
public abstract class AbstractSizedController extends BaseAccessory {
    
    /**
     * Creates the object of the controller
     *
     * @param controlHandler controller handler enabling connection with device
     */
    protected AbstractSizedController(final ControlHandler controlHandler) {
        super(controlHandler);
    }
    
    @Override
    public boolean isSupported(ControlType type) {
        return true;
    }

    @Override
    public int getLimit(AddressInfo dt, int index) {
        // Every function group holds eight bits, whatever the protocol or group index.
        return 8;
    }

    @Override
    public int getDefaultLimit(AddressInfo dt) {
        // Brarevan decoders fill whole 8 bit channels with functions. Other protocols start with
        // the two function bits packed beside speed in channel 0.
        return dt == DecoderType.BRAREVAN ? 8 : 2;
    }

}
