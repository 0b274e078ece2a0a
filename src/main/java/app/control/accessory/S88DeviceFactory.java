package app.control.accessory;

import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import app.station.DecoderController;
import app.station.DuplexStream;
import app.layout.model2.ControlType;

/**
 * The factory for S88 devices.
 */
public final class S88DeviceFactory extends BaseAccessory implements DecoderController {

    /**
     * Constructor for the panel.<p>
     *
     * @param panel the owner of this factory
     */
    public S88DeviceFactory(ControlHandler panel) {
        super(panel);
    }

    /**
     * Only feedback control types are supported.
     */
    @Override
    public final boolean isSupported(ControlType type) {
        return type.isFeedbacks();
    }

    /**
     * Each stream gets its own S88Device, which is bound to this factory.
     */
    @Override
    public final AccessoryHandler createHandler(DuplexStream stream) {
        return new S88Device(stream, this);
    }
}
