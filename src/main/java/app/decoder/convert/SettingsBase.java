package app.decoder.convert;

import app.layout.model2.ControlType;
import app.station.AccessoryHandler;
import app.station.BaseAccessory;
import app.station.ConfigVariable;
import app.station.ControlHandler;
import app.station.DuplexStream;

/**
 * Options are stored as config variables; subclasses choose only the switch-on-address default and
 * the address limit.
 */
public abstract class SettingsBase extends BaseAccessory {
	private final boolean switchOnAddressDefault;

	public SettingsBase(ControlHandler handler, boolean switchOnAddressDefault) {
		super(handler);
		this.switchOnAddressDefault = switchOnAddressDefault;
	}

	/**
	 * Get base module
	 * 
	 * @return base module, 0 if not set
	 */
	public final int getBaseModule() {
		return getIntValue(ConfigVariable.BASE_MODULE, 0);
	}

	public final boolean isReadCars() {
		return getBoolValue(ConfigVariable.READ_CARS, false);
	}

	/**
	 * Get reset accessories
	 * 
	 * @return whether accessories are reset
	 */
	public final boolean isResetAccessories() {
		return getBoolValue(ConfigVariable.RESET_ACCESSORIES, false);
	}

	/**
	 * Get reset locs
	 * 
	 * @return whether locs are reset
	 */
	public final boolean isResetLocs() {
		return getBoolValue(ConfigVariable.RESET_LOCS, false);
	}

	public final boolean isSwitchOnAddress() {
		// The getter and setter pass the same default, so a subclass's default is seen
		// consistently on read and write.
		return getBoolValue(ConfigVariable.SWITCH_ON_ADDRESS, switchOnAddressDefault);
	}

	public final void setReadCars(boolean value) {
		setBoolOption(ConfigVariable.READ_CARS, value, false);
	}

	/**
	 * Set reset accessories
	 * 
	 * @param value whether accessories are reset
	 */
	public final void setResetAccessories(boolean value) {
		setBoolOption(ConfigVariable.RESET_ACCESSORIES, value, false);
	}

	/**
	 * Set reset locs
	 * 
	 * @param value whether locs are reset
	 */
	public final void setResetLocs(boolean value) {
		setBoolOption(ConfigVariable.RESET_LOCS, value, false);
	}

	public final void setBaseModule(int value) {
		setIntOption(ConfigVariable.BASE_MODULE, value, 0);
	}

	public final void setSwitchOnAddress(boolean value) {
		setBoolOption(ConfigVariable.SWITCH_ON_ADDRESS, value, switchOnAddressDefault);
	}

	@Override
	public final int getBufferSize() {
		// Fixed buffer size, the same for every subclass.
		return 8192;
	}

	@Override
	public final boolean isSupported(ControlType type) {
		// Accepts every control type.
		return true;
	}

	@Override
	public final AccessoryHandler createHandler(DuplexStream stream) {
		// Each call creates a new EcosController bound to these settings.
		return new EcosController(stream, this);
	}
}
