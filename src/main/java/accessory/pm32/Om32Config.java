/*
 * Configuration accessory for the OM32 bus. It exposes a maximum queue count, defaulting to 0, and
 * a retransmit flag, defaulting to true. It reports OM32, OM32 pulse, OC32 and DECODER63 outputs
 * as supported for any device model, and rejects every control type. createHandler builds an
 * Om32Session over the given duplex stream, reading both settings from this object.
 */
package accessory.pm32;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class Om32Config extends BaseAccessory {
    private static final ImmutableSet<AccessoryOutputType> SUPPORTED_TYPES = ImmutableSet.of(new AccessoryOutputType[]{
            AccessoryOutputType.OM32,
            AccessoryOutputType.OM32_PULSE,
            AccessoryOutputType.OC32,
            AccessoryOutputType.DECODER63
    });

    public Om32Config(ControlHandler handler) {
        super(handler);
    }

    public int getMaximumQueueCount() {
        // Om32Session passes this value as the dispatcher's task-thread count, so the default 0
        // keeps dispatching on the caller's thread.
        return getIntValue(ConfigVariable.MAXIMUM_QUEUE_COUNT, 0);
    }

    public boolean isRetransmit() {
        // When true, Om32Protocol writes every message twice, the second time with the repeat bit
        // set.
        return getBoolValue(ConfigVariable.RETRANSMIT, true);
    }

    public void setMaximumQueueCount(int count) {
        setIntOption(ConfigVariable.MAXIMUM_QUEUE_COUNT, count, 0);
    }

    @Override
    public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType model) {
        // The model argument is ignored, so every device model gets the same four types.
        return SUPPORTED_TYPES;
    }

    @Override
    public boolean isSupported(ControlType controlType) {
        return false;
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream stream) {
        return new Om32Session(stream, this);
    }

}
