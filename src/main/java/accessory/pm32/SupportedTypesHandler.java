/*
 * Device configuration that reports OM32, OM32 pulse, OC32 and OC32X as its supported accessory
 * output types for any device type. The handler and group mode go unchanged to DeviceConfig.
 */
package accessory.pm32;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.DeviceType;
import app.model.GroupMode;
import app.station.ControlHandler;

public final class SupportedTypesHandler extends DeviceConfig {
    private static final ImmutableSet<AccessoryOutputType> SUPPORTED_TYPES = ImmutableSet.of(new AccessoryOutputType[]{
            AccessoryOutputType.OM32,
            AccessoryOutputType.OM32_PULSE,
            AccessoryOutputType.OC32,
            AccessoryOutputType.OC32X
    });

    public SupportedTypesHandler(ControlHandler handler, GroupMode mode) {
        super(handler, mode);
    }

    @Override
    public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType type) {
        // Unlike Om32Config, this set includes OC32X and leaves out DECODER63, and the type
        // argument is ignored.
        return SUPPORTED_TYPES;
    }

}
