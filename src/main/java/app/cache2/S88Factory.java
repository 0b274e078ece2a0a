/*
 * Device for the S88 master module; each createHandler call builds a new S88Connection that takes
 * this object as its notifier and reads its feedback state.
 */
package app.cache2;

import app.station.AbstractStatefulDevice;
import app.station.ControlHandler;
import app.station.DecoderController;
import app.station.DuplexStream;
import app.station.AccessoryHandler;

/**
 * Creates the connection to the µCon-S88-Master module.
 */
public final class S88Factory extends AbstractStatefulDevice implements DecoderController {
	public S88Factory(ControlHandler station) {
		super(station, 3);
	}
	
	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		return new S88Connection(stream, this);
	}
}
