/*
 * Creates one MfxDecoder per stream and supplies default limits per protocol. The flag returned by
 * isFlagSet raises the limits and also configures each decoder it creates.
 */
package app.core.control.station.rclink;

import app.p50x.AbstractMessageHandler;
import app.station.AccessoryHandler;
import app.station.ControlHandler;
import app.station.DuplexStream;
import loco.protocol.AddressInfo;

public final class MfxDecoderFactory extends AbstractMessageHandler {

	public MfxDecoderFactory(ControlHandler callback) {
		super(callback);
	}

	/*
	 * Constructor
	 */
	public MfxDecoderFactory(ControlHandler callback, int limit, boolean flag) {
		super(callback, limit, flag);
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		return new MfxDecoder(stream, this);
	}

	@Override
	public int getDefaultLimit(AddressInfo locInfo) {
		return switch (locInfo.protocol()) {
		// With the flag set, DCC gets 29 and MFX 32. Without it, they get 17 and 16. All other
		// protocols get 5.
		case DCC: yield isFlagSet() ? 29 : 17;
		case MFX: yield isFlagSet() ? 32 : 16;
		default: yield 5;
		};
	}

}
