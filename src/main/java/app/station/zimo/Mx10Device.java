package app.station.zimo;

import app.protocol.s5.ProtocolChannel;
import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.BaseDecoder;
import app.station.ControlHandler;
import app.station.DuplexStream;

/**
 * Settings of an MX10 interface, over USB or over the network. createHandler builds the
 * ProtocolChannel from them.
 */
public final class Mx10Device extends BaseDecoder {

	/** True for the network (UDP) link, whose session is kept alive by the channel. */
	private final boolean network;

	public Mx10Device(ControlHandler handler, boolean network) {
		super(handler);
		this.network = network;
	}

	@Override
	public boolean isSupported(ControlType controlType) {
		// The constants declare all control types for both links.
		return true;
	}

	public boolean isKeepAlive() {
		return network;
	}

	public boolean hasAccessoryOffset() {
		return isOffsetAddressing();
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		return new ProtocolChannel(stream, this);
	}

}
