package app.control.feedback;

import app.station.AccessoryHandler;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

/**
 * Brarevan station settings.
 */
public final class BrarevanSettings extends AbstractSizedController {

	public BrarevanSettings(ControlHandler parent) {
		super(parent);
	}

	/**
	 * Event checking interval used in SX feedback mode.
	 * @return checking interval, 0 if Off
	 */
	public int getEventInterval() {
		// Defaults to 250 when unset. A value of 0 turns polling off.
		return getIntValue(ConfigVariable.EVENT_INTERVAL, 250);
	}
	
	/**
	 * Selects whether BrarevanPoller passes 112 or 104 to its controller base.
	 */
	public boolean isExtraChannels() {
		return getBoolValue(ConfigVariable.EXTRA_CHANNELS, false);
	}
	
	/**
	 * Save event checking interval used in SX feedback mode.
	 * @param value checking interval, 0 if Off
	 */
	public void setEventInterval(int value) {
		setIntOption(ConfigVariable.EVENT_INTERVAL, value, 250);
	}
	
	@Override
	public AccessoryHandler createHandler(DuplexStream channel) {
		return new BrarevanPoller(channel, this);
	}

}
