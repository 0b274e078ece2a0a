/*
 * Holds the two options of the loco database handler, importing locos from the station (default
 * true) and writing back on close (default false), and builds a LocDatabaseSync over a stream with
 * these settings; supported steps come from the channel limit.
 */
package app.loco;

import loco.protocol.AddressInfo;
import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

public final class DatabaseSettings extends PrefixSettings {
	
	public DatabaseSettings(ControlHandler parent) {
		super(parent, false);
	}

	public boolean isImportLocs() {
		return getBoolValue(ConfigVariable.IMPORT_LOCS, true);
	}

	public boolean isStoreBack() {
		return getBoolValue(ConfigVariable.STORE_BACK, false);
	}

	public void setImportLocs(boolean importLocs) {
		// The default passed here must match the one in isImportLocs, and the same holds for
		// STORE_BACK below.
		setBoolOption(ConfigVariable.IMPORT_LOCS, importLocs, true);
	}

	public void setStoreBack(boolean storeBack) {
		setBoolOption(ConfigVariable.STORE_BACK, storeBack, false);
	}

	@Override
	public int getSupportedSteps(AddressInfo protocol) {
		return getChannelLimit(protocol);
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		return new LocDatabaseSync(stream, this);
	}

}
