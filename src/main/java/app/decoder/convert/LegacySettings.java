/*
 * Settings variant whose switch-on-address option defaults to false and whose default limit is 29
 * for every address.
 */
package app.decoder.convert;

import app.station.ControlHandler;
import loco.protocol.AddressInfo;

public final class LegacySettings extends SettingsBase {

	public LegacySettings(ControlHandler handler) {
		super(handler, false);
	}

	@Override
	public int getDefaultLimit(AddressInfo info) {
		return 29;
	}
}
