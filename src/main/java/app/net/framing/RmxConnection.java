/*
 * Holds the settings of an RMX connection and creates the session that drives each duplex stream.
 * The watch flag given to the constructor selects which of the two session types is built. The
 * mode is read once from the system property rmx.mode, with 2 passed as fallback.
 */
package app.net.framing;

import app.layout.model2.BitOperation;
import app.layout.model2.ControlType;
import app.layout.model2.DecoderCapabilities;
import loco.protocol.AddressInfo;
import app.station.BaseDecoder;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;
import app.collect.immutable.ParseUtil;

public final class RmxConnection extends BaseDecoder
{
	private static final DecoderCapabilities CAPABILITIES =
		DecoderCapabilities.withProgramming(1024, false, BitOperation.WRITE_BYTE);

	private final boolean watchdog;
	private final int     mode;

	public RmxConnection(ControlHandler control, boolean watch)
	{
		super(control);
		watchdog = watch;
		mode = ParseUtil.parseInt(System.getProperty("rmx.mode"), 2);
	}

	@Override public DeviceController createHandler(DuplexStream duplex)
	{
		return watchdog ? new RmxPollingSession(duplex, this) :
			new RmxWatchdogSession(duplex, this);
	}

	/** @return the mode */
	public int getMode()
	{
		return mode;
	}

	/** @return undefined loco are imported */
	public boolean isImportLocs()
	{
		return getBoolValue(ConfigVariable.IMPORT_LOCS, true);
	}

	/** @return {@code true} if watchdog is activated */
	public boolean isWatchdog()
	{
		return watchdog;
	}

	/** @param setting undefined loco are imported */
	public void setImportLocs(boolean setting)
	{
		setBoolOption(ConfigVariable.IMPORT_LOCS, setting, true);
	}

	@Override public int getDefaultLimit(AddressInfo info)
	{
		// Every address gets the same default limit of 17, and isSupported accepts every control
		// type.
		return 17;
	}

	@Override public boolean isSupported(ControlType type)
	{
		return true;
	}
}
