/*
 * Creates one DradaNixNode per stream, and the node reads its transmission interval and callback
 * back from this factory. For any device type it offers DMX512 as the only output, and it reports
 * every control type as unsupported.
 */
package dradanix;

import app.collect.immutable.ImmutableSet;
import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;
import app.station.ControlHandler;
import app.station.DuplexStream;
import accessory.pm32.IntervalSettingBase;

/**
 * Creates DradaNixNode handlers. It supports only DMX512 outputs and no control types.
 */
public final class DradaNixNodeFactory extends IntervalSettingBase {

    private static final ImmutableSet<AccessoryOutputType> in = ImmutableSet.of(AccessoryOutputType.DMX512);

    public DradaNixNodeFactory(ControlHandler station) {
        super(station, 0);
    }

    @Override
    public DradaNixNode createHandler(DuplexStream stream) {
        return new DradaNixNode(stream, this);
    }

    @Override
    public final ImmutableSet<AccessoryOutputType> findDecoders(DeviceType dt) {
        return in;
    }

    @Override
    public boolean isSupported(ControlType ct) {
        return false;
    }

    @Override
    public int getMaxPacketSize() {
        // This limit lies well above a full DMX packet, which is 18 header bytes plus 512
        // channels, i.e. 530 bytes.
        return 2048;
    }
}
