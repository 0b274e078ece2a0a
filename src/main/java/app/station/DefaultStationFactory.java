/*
 * Supplies a station that answers every capability query positively: any device type gets the
 * shared set of all output flags, every control type counts as supported, and each handler request
 * yields a new delay-simulating command listener owned by this factory.
 */
package app.station;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;

/**
 * A minimal, non-interactive interfacing implementation
 */

public final class DefaultStationFactory extends BaseAccessory {

    /**
     * Creation
     *
     * @param engine The control handler
     */
    public DefaultStationFactory(ControlHandler engine) {
        super(engine);
    }

    @Override
    public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType switchType) {
        return BaseAccessory.ALL_FLAG_SET;
    }

    @Override
    public boolean isSupported(ControlType type) {
        return true;
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream channel) {
        return new DelayedCommandListener(this);
    }
}
