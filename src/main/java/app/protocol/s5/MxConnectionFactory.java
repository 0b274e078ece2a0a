/*
 * Configures and creates MX connections. It supplies the refresh timeout from settings and reports
 * support for vehicle control types. It returns a fixed flag byte and a limit of 13 for every
 * protocol.
 */
package app.protocol.s5;

import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import loco.protocol.AddressInfo;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class MxConnectionFactory extends BaseAccessory {

	private static final Byte TAG = (byte) 23;
	private static final DecoderCapabilities settings = DecoderCapabilities.withMain(0x400, false, BitOperation.WRITE_BYTE,
	    BitOperation.READ_BYTE);

	public MxConnectionFactory(final ControlHandler handler) {
		super(handler);
	}

	public int getRefreshTimeout() {
		// The default is 0x3E8 (1000). The connection starts its poll timer only when this value
		// is above zero.
		return getIntValue(ConfigVariable.REFRESH_TIMEOUT, 0x3E8);
	}

	@Override
	public int getSupportedSteps(final AddressInfo info) {
		return getChannelLimit(info);
	}

	@Override
	public boolean isSupported(final ControlType controlType) {
		return controlType.isVehicles();
	}

	@Override
	public final Byte getFlags() {
		return TAG;
	}

	@Override
	public AccessoryHandler createHandler(final DuplexStream stream) {
		// Each call builds a new connection on the given stream, which reads its timeout and
		// callback back from this factory.
		return new MxConnection(stream, this);
	}

	@Override
	public int getDefaultLimit(final AddressInfo protocol) {
		return 13;
	}
}
