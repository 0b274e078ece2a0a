/*
 * Creates one RcLinkHandler per stream and passes itself in, so the handler can reach the
 * callback. It supports only control types whose isFeedbacks is true.
 */
package app.core.control.station.rclink;

import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ControlHandler;
import app.station.DuplexStream;

/**
 * Creates handlers for the RC-Link feedback module.
 */
public final class RcLinkHandlerFactory extends BaseAccessory {

	/*
	 * Constructor
	 */
	public RcLinkHandlerFactory(ControlHandler callback) {
		super(callback);
	}

	@Override
	public boolean isSupported(ControlType type) {
		return type.isFeedbacks();
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		return new RcLinkHandler(stream, this);
	}
	

}
