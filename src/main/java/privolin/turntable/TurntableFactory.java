/*
 * Creates the turntable device handler for a stream and declares one decoder output type. It
 * accepts every control type. It also stores a polarity offset option with -1 as default, which
 * the device reads once in its constructor.
 */
package privolin.turntable;

import app.layout.model2.AccessoryOutputType;
import app.layout.model2.ControlType;
import app.layout.model2.DeviceType;
import app.collect.immutable.ImmutableSet;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class TurntableFactory extends BaseAccessory {

	private static final ImmutableSet<AccessoryOutputType> supportedDevices = ImmutableSet.singleton(AccessoryOutputType.DTC);

	public TurntableFactory(final ControlHandler control) {
		super(control);
	}

	@Override
	public AccessoryHandler createHandler(final DuplexStream stream) {
		return new TurntableDevice(stream, this);
	}

	@Override
	public boolean isSupported(final ControlType type) {
		return true;
	}

	@Override
	public ImmutableSet<AccessoryOutputType> findDecoders(final DeviceType type) {
		return supportedDevices;
	}

	/**
	 * The default of -1, or any negative value, turns automatic polarity switching off in the
	 * device.
	 */
	public int getPolarityOffset() {
		return getIntValue(ConfigVariable.POLARITY_OFFSET, -1);
	}

	public void setPolarityOffset(final int value) {
		setIntOption(ConfigVariable.POLARITY_OFFSET, value, -1);
	}
}
