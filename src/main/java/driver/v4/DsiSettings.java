/*
 * Settings for the station driver on top of BaseDecoder. They store the device number, default 0,
 * which makes ControlDriver load every system. Only feedback control types are supported, the
 * buffer size is fixed at 4096, and createHandler builds a ControlDriver that copies these values
 * in its constructor.
 */
package driver.v4;

import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.BaseDecoder;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class DsiSettings extends BaseDecoder {

    public DsiSettings(ControlHandler player) {
        super(player);
    }

    public int getDeviceNumber() {
        return getIntValue(ConfigVariable.DEVICE_NUMBER, 0);
    }

    public void setDeviceNumber(int id) {
        setIntOption(ConfigVariable.DEVICE_NUMBER, id, 0);
    }

    @Override
    public boolean isSupported(ControlType type) {
        return type.isFeedbacks();
    }

    @Override
    public AccessoryHandler createHandler(DuplexStream stream) {
        return new ControlDriver(stream, this);
    }

    @Override
    public final int getBufferSize() {
        return 4096;
    }

}
