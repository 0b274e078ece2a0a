/*
 * Factory that reports PM32, OM32 and OC32 outputs for any device type, supports no control types,
 * and creates a Pm32Driver over a given stream.
 */
package accessory.pm32;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;
import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class Pm32Factory extends IntervalSettingBase {

    /**
     * The same set is returned whatever DeviceType is asked for.
     */
    private static final ImmutableSet<AccessoryOutputType> SUPPORTED_TYPES = ImmutableSet.of(AccessoryOutputType.PM32, AccessoryOutputType.OM32, AccessoryOutputType.OC32);

    public Pm32Factory(ControlHandler parent) {
        super(parent, 20);
    }

    @Override
    public ImmutableSet<AccessoryOutputType> findDecoders(DeviceType type) {
        return SUPPORTED_TYPES;
    }

    @Override
    public boolean isSupported(ControlType type) {
        return false;
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream stream) {
        return new Pm32Driver(stream, this);
    }

}
