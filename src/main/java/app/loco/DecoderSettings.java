/*
 * Settings for DecoderSession: they supply its polling rate, default 3, and create the session
 * over a stream.
 */
package app.loco;

import app.layout.model2.BitOperation;
import app.layout.model2.DecoderCapabilities;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class DecoderSettings extends BaseSettings {
	/**
	 * Shared constant describing programming with byte writes and bit writes, built with 1024 and
	 * false.
	 */
	private static final DecoderCapabilities bitTemplate = 
			DecoderCapabilities.withProgramming(1024, false, 
			BitOperation.WRITE_BYTE, BitOperation.WRITE_BIT);

	public DecoderSettings(ControlHandler parent) {
		super(parent);
	}
	
	/**
	 * Defaults to 3; DecoderSession replaces it with 0 when the interface handles no feedbacks.
	 */
	public int getPollingRate() {
		return getIntValue(ConfigVariable.POLLING_RATE, 3);
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		return new DecoderSession(stream, this);
	}

}
