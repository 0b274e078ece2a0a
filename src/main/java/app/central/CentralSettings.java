/*
 * Holds the central station's configuration as typed config variables, each read with a fixed
 * fallback. It also creates the CentralStation handler that receives these settings.
 */
package app.central;

import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import app.station.AccessoryHandler;
import app.station.BaseDecoder;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import loco.protocol.AddressInfo;

/**
 * Settings of the central station.
 */
public class CentralSettings extends BaseDecoder {
	/**
	 * Programming capability with a limit of 1024 that allows both byte and bit writes.
	 */
	private static final DecoderCapabilities FORMAT = DecoderCapabilities.withProgramming(1024, true, BitOperation.WRITE_BYTE,
			BitOperation.WRITE_BIT);

	/**
	 * Fallback for the import-locs option; the public constructor passes true, and subclasses may
	 * pass false.
	 */
	private final boolean defaultImportLocs;

	public CentralSettings(ControlHandler control) {
		this(control, true);
	}
	
	protected CentralSettings(ControlHandler control, boolean defaultImport) {
		super(control);
		this.defaultImportLocs = defaultImport;
	}

	public final int getCanFeedbackId() {
		// Reads 0 when no CAN feedback id is configured.
		return getIntValue(ConfigVariable.CAN_FEEDBACK_ID, 0);
	}

	public final int getChannelInterval() {
		// Reads 1000 when no interval is set.
		return getIntValue(ConfigVariable.CHANNEL_INTERVAL, 1000);
	}

	public final int getS88ModuleCount() {
		return getIntValue(ConfigVariable.S88_MODULE_COUNT, 0);
	}

	public final boolean isImportLocs() {
		return getBoolValue(ConfigVariable.IMPORT_LOCS, defaultImportLocs);
	}

	public final void setCanFeedbackId(int id) {
		// Each setter passes the same fallback that its getter reads, so both sides agree on the
		// default.
		setIntOption(ConfigVariable.CAN_FEEDBACK_ID, id, 0);
	}

	public final void setChannelInterval(int id) {
		setIntOption(ConfigVariable.CHANNEL_INTERVAL, id, 1000);
	}

	public final void setImportLocs(boolean importLoc) {
		setBoolOption(ConfigVariable.IMPORT_LOCS, importLoc, defaultImportLocs);
	}

	public final void setS88ModuleCount(int id) {
		setIntOption(ConfigVariable.S88_MODULE_COUNT, id, 0);
	}

	@Override
	public boolean isSupported(ControlType controlType) {
		// Only vehicle and feedback controls are handled; every other control type is rejected.
		return controlType.isVehicles() || controlType.isFeedbacks();
	}

	@Override
	public final int getMaxPacketSize() {
		return 128;
	}

	@Override
	public AccessoryHandler createHandler(DuplexStream stream) {
		return new CentralStation(stream, this);
	}

	@Override
	public final int getDefaultLimit(AddressInfo info) {
		return 32;
	}
}
