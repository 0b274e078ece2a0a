/*
 * Settings variant whose switch-on-address option defaults to true and whose default limit is 32
 * for every address.
 */
package app.decoder.convert;

import app.layout.model2.BitOperation;
import app.layout.model2.DecoderCapabilities;
import app.station.ControlHandler;
import loco.protocol.AddressInfo;

public final class ModuleSettings extends SettingsBase {
	/**
	 * Static, so one capabilities object with byte write and byte read operations is shared by
	 * every instance.
	 */
	private static final DecoderCapabilities capabilities = DecoderCapabilities
			.withProgramming(1024, false, BitOperation.WRITE_BYTE, BitOperation.READ_BYTE);

	public ModuleSettings(ControlHandler handler) {
		super(handler, true);
	}

	@Override
	public final int getDefaultLimit(AddressInfo info) {
		return 32;
	}
}
